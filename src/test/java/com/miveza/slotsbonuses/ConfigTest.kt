/*
 * Checks what the start screen does with each outcome of the config fetch: a lobby link, an empty
 * link, a failed fetch, no network, a failing page and a page that never answers. Tests choose the
 * config answer through startApp, adding a stored autologin URL where a signed-in user is wanted,
 * and wait with settle. They then check the loading dialog, the browser, the overlay layers and
 * the OneSignal tags that count which lobby was shown.
 */
package com.miveza.slotsbonuses

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.ProgressBar
import casino.CasinoServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val lobby = CasinoServer.HOST + "/lobby/"
    private val failingPage = "https://games.casino.example:444/lobby/"

    @Test
    fun linkLoadsInBrowserAndPageFinishClosesDialog() {
        val activity = startApp(lobby)
        // The dialog is kept before settling, because the activity clears m_loadingDialog once the
        // page finishes.
        val dialog = activity.m_loadingDialog!!
        settle { activity.m_loadingDialog == null }
        assertFalse(dialog.isShowing)
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.progress).progress)
        assertEquals(lobby, Globals.browser!!.url)
        assertTrue(shown(Globals.browser!!) && shown(activity, R.id.curtain_layer))
        assertEquals("1", tag("lobbi_game"))
        assertEquals("0", tag("validation_state"))
        val again = startApp(lobby)
        settle { again.m_loadingDialog == null }
        // A second start raises lobbi_game to 2, so the tag counts starts rather than just being
        // set.
        assertEquals("2", tag("lobbi_game"))
    }

    @Test
    fun emptyLinkClosesDialogAndCountsLocalLobby() {
        val activity = startApp("")
        settle { activity.m_loadingDialog?.isShowing == false }
        // With an empty link nothing is loaded, so the browser's url stays null.
        assertNull(Globals.browser!!.url)
        assertEquals("1", tag("lobbi_main"))
        assertEquals("1", tag("validation_state"))
    }

    @Test
    fun failedCheckShowsLocalLobbyOrServerErrorWhenAuthorized() {
        // null makes the config path answer 500, failing the check.
        val guest = startApp(null)
        settle { guest.m_loadingDialog?.isShowing == false }
        assertFalse(shown(guest, R.id.curtain_layer) || shown(Globals.browser!!))

        val user = startApp(null, lobby + "?autologin=key")
        // For a signed-in user a failed check keeps the dialog open, showing the server error art.
        settle { shown(user.m_loadingDialog!!.findViewById(R.id.server_error)) }
        assertTrue(user.m_loadingDialog!!.isShowing)
    }

    @Test
    fun offlineClosesDialogAndShowsNoConnectionToAuthorized() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // With no active network, Globals.hasConnection gives false.
        shadowOf(connectivity as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = startApp(lobby, lobby + "?autologin=key")
        settle { activity.m_loadingDialog == null }
        assertTrue(shown(activity, R.id.no_connection_layer))
        assertNull(Globals.browser!!.url)
    }

    @Test
    fun pageErrorShowsLocalLobbyOrNoConnectionWhenAuthorized() {
        val guest = startApp(failingPage)
        settle { guest.m_loadingDialog == null }
        assertFalse(shown(guest, R.id.curtain_layer) || shown(Globals.browser!!) || shown(guest, R.id.no_connection_layer))

        // The config succeeds, but the stored autologin URL points at the failing port, so the
        // page error reaches a signed-in user.
        val user = startApp(lobby, failingPage + "?autologin=key")
        settle { shown(user, R.id.no_connection_layer) }
        assertFalse(shown(Globals.browser!!))
    }

    @Test
    fun pageThatNeverAnswersFailsAfter15Seconds() {
        // The socket listens but never accepts, so the system queues the connection and no reply
        // ever comes.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            val guest = startApp("https://games.casino.example:" + silent.localPort + "/")
            settle { shown(guest, R.id.curtain_layer) }
            // The main looper's clock advances 14 seconds with the dialog still up. One more
            // second reaches 15, and the dialog is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
            assertTrue(guest.m_loadingDialog!!.isShowing)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertNull(guest.m_loadingDialog)
            assertFalse(shown(guest, R.id.curtain_layer))
        }
    }
}
