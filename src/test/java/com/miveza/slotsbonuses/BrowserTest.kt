package com.miveza.slotsbonuses

import casino.CasinoServer
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private fun load(url: String) {
        Globals.browser!!.loadUrl(url)
        // settle gives up after 10 seconds without failing, so a page that never becomes url just
        // returns here.
        settle { Globals.browser!!.url == url }
    }

    @Test
    fun autologinIsStoredFiresPixelAndServesNextStartUntilLogout() {
        CasinoServer.pixels.clear()
        val activity = startApp(CasinoServer.HOST + CasinoServer.LOGIN_PATH)
        settle { activity.m_loadingDialog == null }
        val stored = Globals.user!!.getAutologinURL()
        // The server's redirect carries track=partner, so this passes only if the stored URL has
        // its track replaced by slotsbonuses.
        assertTrue(stored, stored.matches(Regex(".*/lobby/\\?autologin=[-0-9a-f]+&track=slotsbonuses&token=[-0-9a-f]+")))

        load(CasinoServer.HOST + "/promo/")
        settle { CasinoServer.pixels.isNotEmpty() }
        val osid = OneSignal.getPermissionSubscriptionState().subscriptionStatus.userId
        // Exactly one pixel must be recorded, holding exactly these three pairs: the signature
        // resource, the token from the stored URL and the OneSignal user id.
        assertEquals(mapOf("signature" to activity.getString(R.string.ys_hash), "token" to stored.substringAfter("token="),
                           "OSID" to osid), CasinoServer.pixels.single())

        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { next.m_loadingDialog == null }
        // A second start must open the stored autologin URL directly.
        assertEquals(stored, Globals.browser!!.url)
        load(CasinoServer.HOST + "/")
        assertFalse(shown(Globals.browser!!))
        load(CasinoServer.HOST + "/account/logout/")
        assertFalse(Globals.user!!.isAuthorizedUser())
    }

    @Test
    fun backGoesThroughHistoryThenClosesActivity() {
        val activity = startApp(CasinoServer.HOST + "/lobby/")
        settle { activity.m_loadingDialog == null }
        load(CasinoServer.HOST + "/game/")
        // The first back returns to the lobby page. With nothing before the lobby, the second back
        // finishes the activity.
        activity.onBackPressed()
        settle { Globals.browser!!.url == CasinoServer.HOST + "/lobby/" }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
