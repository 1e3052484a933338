/*
 * Counts lobby visits in the user's stored parameters and sends each new count, and a validation
 * flag, as OneSignal tags.
 */
package com.miveza.slotsbonuses

import com.onesignal.OneSignal

internal class Logger {
    private val ckeyGameLobby = "lobbi_game"
    private val ckeyUsrValid = "validation_state"
    private val ckeyMainLobby = "lobbi_main"

    internal fun incGameLobby() {
        val counter = Globals.user!!.incUserParam(ckeyGameLobby)
        OneSignal.sendTag(ckeyGameLobby, counter.toString())
    }

    internal fun incLocalLobby() {
        val counter = Globals.user!!.incUserParam(ckeyMainLobby)
        OneSignal.sendTag(ckeyMainLobby, counter.toString())
    }

    /**
     * Any value other than 1 is sent as "0".
     */
    internal fun setUserValid(valid: Int) =
        OneSignal.sendTag(ckeyUsrValid, if (valid == 1) "1" else "0")
}
