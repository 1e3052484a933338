/*
 * Sets up analytics and push messaging when the process starts, before any activity: YandexMetrica
 * with activity auto-tracking, then OneSignal showing in-focus messages as notifications.
 */
package com.miveza.slotsbonuses

import android.app.Application

import com.onesignal.OneSignal
import com.yandex.metrica.YandexMetrica

class MainApp : Application()
{
    override fun onCreate()
    {
        super.onCreate()

        YandexMetrica.activate (applicationContext, "YOUR_APPMETRICA_API_KEY")
        YandexMetrica.enableActivityAutoTracking(this)

        OneSignal.startInit(this)
                .inFocusDisplaying (OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()

    }

}
