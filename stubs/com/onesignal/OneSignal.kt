/*
 * Stand-in for the OneSignal push SDK, whose tags and user id live on its server: here they are
 * kept on the device, in preferences that startInit(...).init() opens.
 */
package com.onesignal

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID

object OneSignal {
    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    fun interface GetTagsHandler {
        fun tagsAvailable(tags: JSONObject?)
    }

    class Builder(private val m_context: Context) {
        // Without a push server these options have nothing to act on.
        fun inFocusDisplaying(option: OSInFocusDisplayOption) = this

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = this

        fun init() {
            m_user = m_context.getSharedPreferences("onesignal", Context.MODE_PRIVATE)
            m_tags = m_context.getSharedPreferences("onesignal_tags", Context.MODE_PRIVATE)
            if (!m_user!!.contains("user_id")) m_user!!.edit().putString("user_id", UUID.randomUUID().toString()).apply()
        }
    }

    class OSSubscriptionState(val userId: String?)

    class OSPermissionSubscriptionState(val subscriptionStatus: OSSubscriptionState)

    private var m_user: SharedPreferences? = null
    private var m_tags: SharedPreferences? = null

    fun startInit(context: Context) = Builder(context)

    fun sendTag(key: String, value: String) { m_tags?.edit()?.putString(key, value)?.apply() }

    fun getTags(handler: GetTagsHandler) = handler.tagsAvailable(m_tags?.let { JSONObject(it.all) })

    fun getPermissionSubscriptionState() =
        OSPermissionSubscriptionState(OSSubscriptionState(m_user?.getString("user_id", null)))
}
