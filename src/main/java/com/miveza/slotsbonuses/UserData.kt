/*
 * Keeps player state in shared preferences and runs in-app coin purchases through IabHelper. The
 * coin balance, the autologin string and the counters live in the cUserKey file, and the game lock
 * flags live in the cGamesKey file. Billing setup starts in the constructor and is asynchronous.
 * When setup succeeds, the inventory is queried and any owned coin purchase is consumed.
 * purchaseCoins starts the purchase flow, and the activity must pass its result to
 * handleActivityResult. A finished coin purchase is consumed, and only a successful consumption
 * adds cPurchaseCoins to the balance. Each billing listener quits once dispose has cleared the
 * helper.
 */
package com.miveza.slotsbonuses

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.miveza.slotsbonuses.Globals.Companion.context
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cAutoLogin
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cCoinsKey
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cGamesKey
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cInitCoins
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cLockedKey
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cPurchaseCoins
import com.miveza.slotsbonuses.Globals.IConstants.Companion.cUserKey
import util.IabHelper
import util.IabResult
import util.Purchase

/**
 * _Listener is registered on the cUserKey file, so it hears about writes from userCoins,
 * storeAuthorization, resetAuthorization and incUserParam, but not about game lock changes.
 */
class UserData(_Listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    private val TAG = UserData::class.java.simpleName

    /**
     * handleActivityResult passes along every request code, and the helper is expected to match it
     * against this value given to launchPurchaseFlow.
     */
    internal val RC_REQUEST = 10001 // Request code for the purchase flow

    private var mHelper: IabHelper? = null

    /**
     * This is set from a string resource at the start of init, before setup can trigger any
     * listener that compares against it.
     */
    private var SKU_COINS = ""

    // Listener that's called when we finish querying the items we own
    internal var mGotInventoryListener: IabHelper.QueryInventoryFinishedListener = IabHelper.QueryInventoryFinishedListener { result, inventory ->
        Log.d(TAG, "Query inventory finished.")

        // Have we been disposed of in the meantime? If so, quit.
        if (mHelper == null) return@QueryInventoryFinishedListener

        // Is it a failure?
        if (result.isFailure) {
            Log.d(TAG, "Failed to query inventory: " + result)
            return@QueryInventoryFinishedListener
        } else {
            Log.d(TAG, "Query inventory was successful.")

            val coinsPurchase = inventory.getPurchase(SKU_COINS)

            // An owned, not yet consumed coins purchase is consumed right away
            if (coinsPurchase != null) {
                Log.d(TAG, "We have coinsPurchase. Consuming it.")
                mHelper!!.consumeAsync(inventory.getPurchase(SKU_COINS), mConsumeFinishedListener)
                return@QueryInventoryFinishedListener
            } else {
                Log.d(TAG, "Initial inventory query finished.")
            }
        }
    }

    // Callback for when a purchase is finished
    internal var mPurchaseFinishedListener: IabHelper.OnIabPurchaseFinishedListener = IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase)

        // if we were disposed of in the meantime, quit.
        if (mHelper == null) return@OnIabPurchaseFinishedListener

        if (result.isFailure) {
            Log.d(TAG, "Error purchasing: " + result)
            return@OnIabPurchaseFinishedListener
        }
        Log.d(TAG, "Purchase successful.")


        // A successful purchase of any other sku is only logged, and it is neither consumed nor
        // credited.
        if (purchase.sku == SKU_COINS) {
            Log.d(TAG, "Purchase is coins. Starting consumption.")
            mHelper!!.consumeAsync(purchase, mConsumeFinishedListener)
        }
    }

    // Called when consumption is complete
    internal var mConsumeFinishedListener: IabHelper.OnConsumeFinishedListener = IabHelper.OnConsumeFinishedListener { purchase, result ->
        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result)

        // if we were disposed of in the meantime, quit.
        if (mHelper == null) return@OnConsumeFinishedListener

        // Coins are the only consumed sku, so the consumed sku isn't checked
        if (result.isSuccess) {
            // successfully consumed, so the purchased coins are credited
            Log.d(TAG, "Consumption successful. Provisioning.")
            // Crediting happens only here, so the balance changes only after consumption succeeds.
            // A failed consumption leaves the purchase owned, and the next inventory query finds
            // it again.
            modifyUserCoins(cPurchaseCoins)
        } else {
            Log.d(TAG, "Error while consuming: " + result)
        }
        Log.d(TAG, "End consumption flow.")
    }

    /**
     * The getter returns cInitCoins when nothing has been stored yet. The setter commits
     * synchronously, so an immediate read sees the new value.
     */
    var userCoins: Int
        get() {
            val sharedPreferences = context!!.getSharedPreferences(cUserKey, Context.MODE_PRIVATE)
            return sharedPreferences.getInt(cCoinsKey, cInitCoins)
        }
        set(_Coins) {
            val sharedPreferences = context!!.getSharedPreferences(cUserKey, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putInt(cCoinsKey, _Coins).commit()
        }

    init {
        SKU_COINS = context!!.getString(R.string.iab_key)

        val balance = userCoins
        // On first run this writes cInitCoins to the file. The write happens before _Listener is
        // registered, so it does not notify the listener.
        this.userCoins = balance // Forced balance save

        // Listen for changes to the user data
        if (context != null) {
            val sharedPreferences = context!!.getSharedPreferences(cUserKey, Context.MODE_PRIVATE)
            if (sharedPreferences != null) {
                sharedPreferences.registerOnSharedPreferenceChangeListener(_Listener)
            }
        }

        val base64EncodedPublicKey = context!!.getString(R.string.iab_rsa)
        // The helper checks purchases against the public key string read from resources.
        mHelper = IabHelper(context, base64EncodedPublicKey)

        mHelper!!.enableDebugLogging(true)

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting IAB setup.")
        // The constructor returns before this callback runs, and when setup fails the inventory is
        // never queried.
        mHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                Log.d(TAG, "Setup finished.")

                if (!result.isSuccess) {
                    Log.d(TAG, "Problem setting up in-app billing: " + result)
                    return
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.")
                mHelper!!.queryInventoryAsync(mGotInventoryListener)
            }
        })
    }

    /**
     * Clearing the helper makes every pending billing callback return early and makes
     * handleActivityResult return false. purchaseCoins must not be called afterwards, because it
     * dereferences the helper with !!.
     */
    fun dispose() {
        if (mHelper != null) {
            mHelper!!.dispose()
            mHelper = null
        }
    }

    /**
     * The result is true when the helper consumed this activity result and then runs
     * mPurchaseFinishedListener, and false when the caller should handle it.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return if (mHelper == null) false else mHelper!!.handleActivityResult(requestCode, resultCode, data)
    }

    fun purchaseCoins() {
        val payload = ""
        // Globals context must be an Activity here, or the cast throws. The developer payload sent
        // with the purchase is empty.
        mHelper!!.launchPurchaseFlow(context as Activity, SKU_COINS, RC_REQUEST,
                                     mPurchaseFinishedListener, payload)
    }

    ///////////////////////////
    // User data funcs
    ///////////////////////////

    // Game data
    fun isGameLocked(_Id: Int): Boolean {
        val sp = context!!.getSharedPreferences(cGamesKey, Context.MODE_PRIVATE)
        // Games default to locked. The key is cLockedKey followed by the id, so id 3 is stored
        // under cLockedKey + "3".
        return sp.getBoolean(cLockedKey + _Id, true)
    }

    fun setGameLocked(_Id: Int, _IsLocked: Boolean) {
        val sp = context!!.getSharedPreferences(cGamesKey, Context.MODE_PRIVATE)
        sp.edit().putBoolean(cLockedKey + _Id, _IsLocked).commit()
    }

    // User data

    fun modifyUserCoins(_Delta: Int) {
        // The result is clamped at zero, so a balance of 50 with a delta of -80 becomes 0 rather
        // than -30. Callers that charge a price should check canPurchase first.
        userCoins = Math.max(0, userCoins + _Delta)
    }

    fun canPurchase(_Price: Int): Boolean {
        return userCoins >= _Price
    }

    fun isAuthorizedUser(): Boolean {
        val sharedPreferences = context!!.getSharedPreferences(cUserKey, Context.MODE_PRIVATE)
        // Presence of the key alone counts as authorized, even when the stored string is empty.
        return sharedPreferences.contains(cAutoLogin)
    }

    fun getAutologinURL(): String {
        val sharedPreferences = context!!.getSharedPreferences(cUserKey, Context.MODE_PRIVATE)
        // When no autologin value has been stored, this returns an empty string.
        return sharedPreferences.getString(cAutoLogin, "")
    }

    fun storeAuthorization(_autologin: String) {
        val sharedPreferences = context!!.getSharedPreferences(cUserKey, Context.MODE_PRIVATE)

        val editor = sharedPreferences.edit()
        editor.putString(cAutoLogin, _autologin).commit()
    }

    fun resetAuthorization() {
        val sharedPreferences = context!!.getSharedPreferences(cUserKey, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.remove(cAutoLogin).commit()
    }

    /**
     * A key never written before starts from 0, so the first call stores and returns 1.
     */
    fun incUserParam(_key: String): Int {
        val sharedPreferences = context!!.getSharedPreferences(cUserKey, Context.MODE_PRIVATE)

        var value = sharedPreferences.getInt(_key, 0)
        value += 1

        val editor = sharedPreferences.edit()
        editor.putInt(_key, value)
        editor.commit()

        return value
    }
}
