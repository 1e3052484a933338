/*
 * Runs a reward button with a cooldown. While the button is active, a tap calls the callback and
 * saves an expiry time in shared preferences under the button's id, in epoch seconds. The button
 * is then dimmed and shown in red. The object is its own TimerTask, which ticks once a second on
 * the timer's thread. While the button is inactive, each tick posts a message to a Handler, and
 * the Handler calls updateButton to show the time left. Once the stored expiry passes,
 * updateButton turns the button active again. Because the expiry is stored, a rebuilt button
 * resumes the same cooldown.
 */
package com.miveza.slotsbonuses

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import com.miveza.slotsbonuses.Globals.Companion.context
import com.miveza.slotsbonuses.Globals.IConstants
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cTimerKey
import com.miveza.slotsbonuses.labels.TextViewBig
import java.util.Timer
import java.util.TimerTask

/**
 * m_Delay is the cooldown length in seconds, and m_ID is both the preferences key for the expiry
 * and the value passed to the callback.
 */
class RewardButton(
        private var m_Layout: View,
        private var m_Delay: Int,
        private var m_ID: String,
        private var m_Callback: IRewardHandler) : TimerTask(), View.OnClickListener, IConstants {
    private val TAG = RewardButton::class.java.simpleName

    private val m_Timer = Timer()

    private var m_Handler: Handler? = null

    private var m_IsActive: Boolean = true

    init {
        m_Layout.findViewById<View>(R.id.button_bg).setOnClickListener(this)
        val sp = context!!.getSharedPreferences(cTimerKey, Context.MODE_PRIVATE)
        val ts = sp.getInt(m_ID, 0)
        val now = (System.currentTimeMillis() / 1000).toInt()
        // A missing key reads as 0, so a button that was never tapped starts active, and one whose
        // saved expiry is still in the future starts inactive.
        if (ts > now) {
            setInactive()
        } else {
            setActive()
        }

        // The Handler moves the timer-thread ticks onto the thread that built this object, so that
        // updateButton can change views.
        m_Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                updateButton()
            }
        }

        // There is no initial delay, so the first tick runs at once and corrects the full-delay
        // text that setInactive may have shown for a button resumed mid-cooldown.
        m_Timer.scheduleAtFixedRate(this, 0, 1000)
    }

    override fun onClick(view: View) {
        if (m_IsActive) {
            // The flag is cleared first, so later taps are ignored until updateButton reactivates
            // the button.
            m_IsActive = false
            Log.d(TAG, "apply reward from: " + m_ID)
            m_Callback.onRewardReady(m_ID)
            val ts = (System.currentTimeMillis() / 1000).toInt() + m_Delay
            val sp = context!!.getSharedPreferences(cTimerKey, Context.MODE_PRIVATE)

            sp.edit().putInt(m_ID, ts).commit()

            setInactive()
        }
    }

    override fun cancel(): Boolean {
        // Also ends the timer's thread, which would otherwise keep the layout and callback alive.
        m_Timer.cancel()
        return super.cancel()
    }

    override fun run() {
        if (!m_IsActive) {
            // Ticks while the button is active do nothing, so a message is posted only while the
            // cooldown is running.
            m_Handler!!.obtainMessage().sendToTarget()
        }
    }

    private fun updateButton() {
        val now = (System.currentTimeMillis() / 1000).toInt()

        val sp = context!!.getSharedPreferences(cTimerKey, Context.MODE_PRIVATE)
        // Defaulting to now makes a missing key count as expired, which sends the flow to
        // setActive.
        val ts = sp.getInt(m_ID, now)

        if (now < ts) {
            val timer = m_Layout.findViewById<TextViewBig>(R.id.timer)
            // For example, a value of 3725 seconds left formats as "1:02:05".
            timer.text = formatTime(((ts - now).toLong()))

        } else {
            setActive()
        }
    }

    private fun setActive() {
        m_IsActive = true
        val timer = m_Layout.findViewById<TextViewBig>(R.id.timer)
        timer.text = "Get"
        timer.setTextColor(Color.GREEN)
        m_Layout.findViewById<View>(R.id.button_bg).alpha = 1.0f
    }

    private fun setInactive() {
        m_IsActive = false
        val timer = m_Layout.findViewById<TextViewBig>(R.id.timer)
        timer.text = formatTime(m_Delay.toLong())
        timer.setTextColor(Color.RED)
        m_Layout.findViewById<View>(R.id.button_bg).alpha = 0.5f
    }

    interface IRewardHandler {
        fun onRewardReady(_ID: String)
    }

    /**
     * Hours do not wrap into days, so 90000 seconds formats as "25:00:00".
     */
    private fun formatTime(_seconds: Long): String {
        val s = _seconds % 60
        val m = _seconds / 60 % 60
        val h = _seconds / 3600

        return String.format("%d:%02d:%02d", h, m, s)
    }
}
