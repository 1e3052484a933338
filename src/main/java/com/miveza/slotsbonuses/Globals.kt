/*
 * App-wide state shared by the activity and its helpers, filled by MainActivity.onCreate, and the
 * constants they read through IConstants.
 */
package com.miveza.slotsbonuses

import android.content.Context
import android.net.ConnectivityManager

class Globals {
    companion object {
        var browser: Browser? = null
        var context: Context? = null
        var user: UserData? = null
        internal var logger: Logger? = null
        var lobby: LobbyManager? = null

        fun hasConnection(): Boolean {
            val manager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected == true
        }
    }

    interface IConstants {
        companion object {
            // Preference files and keys
            const val cUserKey = "user_data"
            const val cGamesKey = "games_data"
            const val cTimerKey = "reward_timers"
            const val cCoinsKey = "coins"
            const val cLockedKey = "locked_"

            // Coins
            const val cInitCoins = 1000
            const val cPurchaseCoins = 10000

            // Rewards: times in seconds
            const val cDailyRewardKey = "daily_bonus"
            const val cDailyRewardTime = 24 * 60 * 60
            const val cDailyRewardCnt = 500
            const val cFreeChipsKey = "free_chips"
            const val cFreeChipsTime = 3 * 60 * 60
            const val cFreeChipsCnt = 100

            // Autologin: the query key (also the preference key of the stored URL), the logout
            // word, and the track parameter that is patched with our own code
            const val cAutoLogin = "autologin"
            const val cKeyLogout = "logout"
            const val cSkipRE = "track=skip&"
            const val cTrackRE = "track=[^&]*&"
            const val cTrack = "track="
            const val cTrackCode = "slotsbonuses"
            const val cSeparator = "&"
        }
    }
}
