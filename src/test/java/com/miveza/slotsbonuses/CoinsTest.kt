/*
 * Checks the coin economy through the lobby screen: unlocking games, timed rewards and in-app
 * purchases. Each test starts an activity with an empty lobby link, so no remote page loads, taps
 * views by id and reads the balance button's text. A later startApp in the same test checks what
 * the preferences carried over. The purchase test sets the IabHelper.paid flag, and the After
 * method resets it so later tests start unpaid.
 */
package com.miveza.slotsbonuses

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import casino.CasinoServer
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cDailyRewardKey
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cTimerKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.IabHelper

@RunWith(RobolectricTestRunner::class)
class CoinsTest {
    private fun balance(activity: MainActivity) = activity.findViewById<Button>(R.id.user_balance).text.toString()

    private fun tapReward(activity: MainActivity, id: Int) =
        activity.findViewById<View>(id).findViewById<View>(R.id.button_bg).performClick()

    private fun timer(activity: MainActivity, id: Int) = activity.findViewById<View>(id).findViewById<TextView>(R.id.timer)

    @After
    fun unpaid() { IabHelper.paid = false }

    @Test
    fun lockedGameUnlocksForGoodWithEnoughCoinsAndUnlockedGameLoads() {
        val activity = startApp("")
        // golden is the first game of row 1, priced 500, and wildWest the second of row 0, priced
        // 1500, per the prices StartTest expects.
        val golden = games(activity)[1][0]
        val wildWest = games(activity)[0][1]
        golden.performClick()
        // The 1000 starting coins minus golden's 500 leaves 500.
        assertEquals("500", balance(activity))
        assertFalse(isLocked(golden) || shown(golden.findViewById(R.id.price)) || shown(golden.findViewById(R.id.panel)))

        wildWest.performClick()
        // 500 can't pay wildWest's 1500, so the balance stays, the lock stays and an animation is
        // set on the lock.
        assertEquals("500", balance(activity))
        assertTrue(isLocked(wildWest))
        assertNotNull(wildWest.findViewById<View>(R.id.lock).animation)

        // A tap on an unlocked game opens its page rather than charging again.
        golden.performClick()
        settle { Globals.browser!!.url == CasinoServer.HOST + "/game/golden-fruit/" }
        assertEquals(CasinoServer.HOST + "/game/golden-fruit/", Globals.browser!!.url)

        val next = startApp("")
        assertFalse(isLocked(games(next)[1][0]))
        // The carried-over balance is 500, so taking 1000 must show 0, not -500.
        Globals.user!!.modifyUserCoins(-1000)
        assertEquals("0", balance(next))
    }

    @Test
    fun rewardAddsItsCoinsOnceThenCountsDownUntilItsTimeIsUp() {
        val activity = startApp("")
        tapReward(activity, R.id.daily_bonus)
        tapReward(activity, R.id.daily_bonus)
        tapReward(activity, R.id.free_chips)
        // Two taps on the daily bonus count once: 1000 + 500 + 100 from free chips gives 1600.
        assertEquals("1600", balance(activity))
        // The countdown has just started from 24 hours, so it reads 24:00:00 or 23:xx:xx.
        assertTrue(timer(activity, R.id.daily_bonus).text.matches(Regex("2[34]:[0-5]\\d:[0-5]\\d")))
        assertEquals(Color.RED, timer(activity, R.id.daily_bonus).currentTextColor)

        val next = startApp("")
        assertEquals(Color.RED, timer(next, R.id.free_chips).currentTextColor)
        next.getSharedPreferences(cTimerKey, Context.MODE_PRIVATE).edit()
            .putInt(cDailyRewardKey, (System.currentTimeMillis() / 1000).toInt()).commit()
        settle { timer(next, R.id.daily_bonus).text == "Get" }
        assertEquals(Color.GREEN, timer(next, R.id.daily_bonus).currentTextColor)
        // Free chips taken in the first activity still count down from 3 hours in this one.
        assertTrue(timer(next, R.id.free_chips).text.matches(Regex("[23]:[0-5]\\d:[0-5]\\d")))

        // java.util.Timer names its thread "Timer-" plus a number by default, so this counts live
        // timers.
        val timers = { Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") } }
        val before = timers()
        val controller = launch("")
        assertEquals(before + 2, timers())
        controller.pause().stop().destroy()
        // Timer threads end asynchronously after destroy, so the count is polled.
        settle { timers() == before }
        assertEquals(before, timers())
    }

    @Test
    fun purchaseAddsCoinsOnlyWhenPaidAndOwnedPurchaseIsCreditedAtStart() {
        val activity = startApp("")
        activity.findViewById<View>(R.id.button_purchase).performClick()
        // Runs the main looper once, so callbacks posted by the purchase are handled before the
        // balance is read.
        settle { true }
        assertEquals("1000", balance(activity))

        IabHelper.paid = true
        activity.findViewById<View>(R.id.button_purchase).performClick()
        settle { true }
        // 1000 + 10000 purchase coins.
        assertEquals("11000", balance(activity))

        // Buying directly on a new helper leaves an owned purchase, which the next start credits:
        // 11000 + 10000 = 21000.
        IabHelper(activity, "").launchPurchaseFlow(activity, activity.getString(R.string.iab_key), 1, { _, _ -> }, "")
        val next = startApp("")
        settle { true }
        assertEquals("21000", balance(next))
    }
}
