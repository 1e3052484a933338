package com.miveza.slotsbonuses

import casino.CasinoServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: `mvn -q test -Dtest=AppStart`. Runs the casino stand-in, creates MainApp and
 * MainActivity as Android does, lets the config check run and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        CasinoServer.start(CasinoServer.HOST + "/lobby/")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { activity.m_loadingDialog == null }
        println(describe(activity))
    }
}
