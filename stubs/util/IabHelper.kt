/*
 * Stand-in for the store's in-app billing helper (util.IabHelper, IabResult, Purchase, Inventory).
 * There is no store here, so it answers unpaid: setup works, nothing is owned and every purchase
 * flow fails. Only a test may set paid; then a purchase succeeds, is owned until consumed, and
 * consuming it succeeds. Listeners are called on the main thread, after the call returns.
 */
package util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

class IabResult(val response: Int, val message: String) {
    val isSuccess get() = response == IabHelper.BILLING_RESPONSE_RESULT_OK
    val isFailure get() = !isSuccess

    override fun toString() = "IabResult: " + message + " (response: " + response + ")"
}

class Purchase(val sku: String) {
    override fun toString() = "Purchase: " + sku
}

class Inventory(private val m_purchases: Map<String, Purchase>) {
    fun getPurchase(sku: String) = m_purchases[sku]
}

class IabHelper(context: Context?, base64PublicKey: String) {
    interface OnIabSetupFinishedListener { fun onIabSetupFinished(result: IabResult) }
    fun interface QueryInventoryFinishedListener { fun onQueryInventoryFinished(result: IabResult, inventory: Inventory) }
    fun interface OnIabPurchaseFinishedListener { fun onIabPurchaseFinished(result: IabResult, purchase: Purchase) }
    fun interface OnConsumeFinishedListener { fun onConsumeFinished(purchase: Purchase?, result: IabResult) }

    companion object {
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
        const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8

        /** Unpaid unless a test sets it. */
        @JvmField var paid = false
        private val m_owned = HashMap<String, Purchase>()
    }

    private val m_main = Handler(Looper.getMainLooper())
    private var m_debug = false
    private var m_disposed = false

    private fun answer(call: () -> Unit) { m_main.post { if (!m_disposed) call() } }

    private fun log(message: String) { if (m_debug) Log.d("IabHelper", message) }

    fun enableDebugLogging(enable: Boolean) { m_debug = enable }

    fun startSetup(listener: OnIabSetupFinishedListener) =
        answer { listener.onIabSetupFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")) }

    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) = answer {
        listener.onQueryInventoryFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                                          Inventory(HashMap(m_owned)))
    }

    fun launchPurchaseFlow(activity: Activity, sku: String, requestCode: Int,
                           listener: OnIabPurchaseFinishedListener, extraData: String) {
        log("Purchase flow for " + sku + ", paid: " + paid)
        val purchase = Purchase(sku)
        val result = if (paid) IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                     else IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid")
        if (result.isSuccess) m_owned[sku] = purchase
        answer { listener.onIabPurchaseFinished(result, purchase) }
    }

    fun consumeAsync(purchase: Purchase?, listener: OnConsumeFinishedListener) = answer {
        if (m_owned.remove(purchase?.sku) != null)
            listener.onConsumeFinished(purchase, IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase!!.sku))
        else
            listener.onConsumeFinished(purchase, IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"))
    }

    /** Purchases finish without a store activity here, so there is no result to handle. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false

    fun dispose() { m_disposed = true }
}
