/*
 * Checks behaviour tied to the device: the server error art following screen rotation, and push
 * messages becoming notifications. Rotation is simulated with Robolectric qualifiers and
 * configurationChange on the activity controller. Pushes are broadcasts to NotificationReceiver,
 * read back through the shadow NotificationManager.
 */
package com.miveza.slotsbonuses

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import casino.CasinoServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Test
    fun rotationSwapsServerErrorArtOnlyWhileDialogShows() {
        // A null lobby fails the config, and the stored autologin makes the dialog show the server
        // error, as in ConfigTest.
        val controller = launch(null, CasinoServer.HOST + "/lobby/?autologin=key")
        val dialog = controller.get().m_loadingDialog!!
        val image = dialog.findViewById<ImageView>(R.id.server_error)
        settle { shown(image) }
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // Landscape art is wider than tall, and portrait art the reverse.
        assertTrue(image.drawable.intrinsicWidth > image.drawable.intrinsicHeight)
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        assertTrue(image.drawable.intrinsicWidth < image.drawable.intrinsicHeight)
        // The swap must not leave a recycled bitmap on screen.
        assertFalse((image.drawable as BitmapDrawable).bitmap.isRecycled)

        dialog.dismiss()
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // Once the dialog is dismissed, the art no longer follows rotation and stays portrait.
        assertTrue(image.drawable.intrinsicWidth < image.drawable.intrinsicHeight)
    }

    @Test
    fun pushMessagePostsNotificationThatOpensMainActivity() {
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val push = { message: String ->
            context.sendBroadcast(Intent(context, NotificationReceiver::class.java).putExtra("message", message))
            settle { true }
            manager.allNotifications.single()
        }
        // A newline splits the message into title and text.
        val first = push("Bonus\nSpin now")
        assertEquals("Bonus", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Spin now", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)
        val second = push("Spin now")
        // Without a newline, the app name becomes the title.
        assertEquals(context.getString(R.string.app_name), second.extras.getString(Notification.EXTRA_TITLE))
    }
}
