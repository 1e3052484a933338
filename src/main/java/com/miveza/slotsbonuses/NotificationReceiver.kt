/*
 * Turns a received broadcast carrying a "message" extra into a system notification that reopens
 * MainActivity when tapped. The message may carry its own title on its first line.
 */
package com.miveza.slotsbonuses

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat

class NotificationReceiver : BroadcastReceiver()
{

    override fun onReceive (context : Context?, intent : Intent?)
    {
        val manager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val _intent = Intent (context, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // instance.
        _intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val pendingIntent = PendingIntent.getActivity (context, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val extras     = intent!!.getExtras()
        var msg        = extras!!.getString("message")
        var title      = context.resources.getString(R.string.app_name)
        // Text before the first newline becomes the title and the rest the body: "Bonus\nSpin now"
        // gives title "Bonus" and body "Spin now". With no newline, or one at index 0, the app
        // name stays the title and the whole message is the body.
        val delimiterPos = msg!!.indexOf('\n')

        if (delimiterPos > 0) {
            title = msg.substring(0, delimiterPos)
            msg   = msg.substring(delimiterPos + 1, msg.length)
        }

        val mBuilder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

        // The fixed ID 1 makes each new notification replace the previous one.
        manager.notify(1, mBuilder.build())
    }

}
