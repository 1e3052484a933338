/*
 * Checks the first screen right after setup, before the config finishes: the balance, five lobby
 * games with their prices and locks, both rewards ready, the loading dialog up and a fullscreen
 * window. It also checks that the OneSignal tags sent beforehand are reported to analytics as
 * events.
 */
package com.miveza.slotsbonuses

import android.view.WindowManager
import casino.CasinoServer
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsBalanceLobbyRewardsAndDialogAndReportsTags() {
        CasinoServer.start(CasinoServer.HOST + "/lobby/")
        OneSignal.sendTag("reg", "yes")
        OneSignal.sendTag("validation_state", "1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("balance: 1000\n" +
            "game in row 0: price 0, unlocked\n" +
            "game in row 0: price 1500, locked\n" +
            "game in row 0: price 6000, locked\n" +
            "game in row 1: price 500, locked\n" +
            "game in row 1: price 3000, locked\n" +
            "daily bonus: Get\n" +
            "free chips: Get\n" +
            "loading dialog showing: true", describe(activity).substringBefore("\nbrowser"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val events = ShadowLog.getLogsForTag("YandexMetrica").map { it.msg }
        // Only reportEvent lines are compared, in order, each as the stub logs it: "reportEvent
        // name=value".
        assertEquals(listOf("reportEvent reg=yes", "reportEvent validation_state=1"), events.filter { it.startsWith("reportEvent") })
        assertTrue(events.contains("enableActivityAutoTracking"))
    }
}
