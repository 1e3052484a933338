/*
 * Stand-in for the AppMetrica analytics SDK's YandexMetrica: the served 2.78 crashes under
 * Robolectric and 3.x lacks activate(Context, String). Each call is written to the log.
 */
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log

object YandexMetrica {
    private const val TAG = "YandexMetrica"

    fun activate(context: Context, apiKey: String) { Log.i(TAG, "activate " + apiKey) }

    fun enableActivityAutoTracking(application: Application) { Log.i(TAG, "enableActivityAutoTracking") }

    fun reportEvent(eventName: String, attributes: String) { Log.i(TAG, "reportEvent " + eventName + "=" + attributes) }
}
