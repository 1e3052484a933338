package com.miveza.slotsbonuses

import android.os.Looper
import casino.CasinoServer
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cAutoLogin
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cUserKey
import com.onesignal.OneSignal
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app with the casino serving [lobby] (null: the config fails), signed in with [autologin]. */
fun launch(lobby: String?, autologin: String? = null): ActivityController<MainActivity> {
    // The server answers whatever lobby was set last, so this comes before the activity is built.
    CasinoServer.start(lobby)
    // commit writes synchronously, so the autologin URL is stored before the activity reads the
    // user preferences.
    if (autologin != null) RuntimeEnvironment.getApplication().getSharedPreferences(cUserKey, 0).edit().putString(cAutoLogin, autologin).commit()
    // setup takes the activity through create, start, resume and visible.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun startApp(lobby: String?, autologin: String? = null) = launch(lobby, autologin).get()

fun shown(view: View) = view.visibility == View.VISIBLE

fun shown(activity: MainActivity, id: Int) = shown(activity.findViewById<View>(id))

fun tag(key: String): String? {
    var value: String? = null
    // The OneSignal stub calls the handler at once, so value is set on return. A missing key gives
    // null.
    OneSignal.getTags { value = it!!.optString(key, null) }
    return value
}

/** Runs the main looper until [done] holds, while background work (config, pages) goes on. */
fun settle(done: () -> Boolean) {
    // After 10 seconds settle returns quietly, so the caller's next assertion is what reports the
    // failure.
    val end = System.currentTimeMillis() + 10000
    while (true) {
        // Runs what has been posted to the main thread, including results posted by background
        // threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > end) return
        // The sleep gives background threads time to progress between checks.
        Thread.sleep(20)
    }
}

/** The game items of the lobby table, row by row. */
fun games(activity: MainActivity): List<List<View>> {
    val table = activity.findViewById<TableLayout>(R.id.gameTable)
    // Each child of the table is cast to TableRow.
    return (0 until table.childCount).map { row -> (table.getChildAt(row) as TableRow).let { r -> (0 until r.childCount).map { r.getChildAt(it) } } }
}

fun isLocked(game: View) = shown(game.findViewById<View>(R.id.lock))

/** What the screen shows, a line a thing. */
fun describe(activity: MainActivity): String {
    val text = { id: Int, view: View -> view.findViewById<TextView>(id).text.toString() }
    val root = activity.window.decorView
    val browser = Globals.browser!!
    return "balance: " + text(R.id.user_balance, root) + "\n" +
        games(activity).withIndex().joinToString("") { (row, items) -> items.joinToString("") {
            "game in row " + row + ": price " + text(R.id.price, it) + ", " + (if (isLocked(it)) "locked" else "unlocked") + "\n" } } +
        "daily bonus: " + text(R.id.timer, activity.findViewById(R.id.daily_bonus)) + "\n" +
        "free chips: " + text(R.id.timer, activity.findViewById(R.id.free_chips)) + "\n" +
        "loading dialog showing: " + (activity.m_loadingDialog?.isShowing == true) + "\n" +
        "browser: " + browser.url + ", " + (if (shown(browser)) "visible" else "hidden")
}
