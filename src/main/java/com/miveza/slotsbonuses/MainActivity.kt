/*
 * Hosts the single full-screen screen of the app. onCreate fills Globals, adds the browser view,
 * wires two reward buttons and shows a loading dialog. Showing that dialog starts the config
 * check, whose callbacks decide whether the browser loads a remote page or the dialog is simply
 * dismissed; the page callbacks then close the dialog. m_loadingDialog is shared state that
 * several paths set to null after dismissing, so later calls go through safe calls. System bars
 * are hidden in two delayed steps and re-hidden whenever they reappear.
 */
package com.miveza.slotsbonuses

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TableLayout

import com.miveza.slotsbonuses.dialogs.LoadingDialog
import com.onesignal.OneSignal
import com.yandex.metrica.YandexMetrica

import org.json.JSONException

class MainActivity
    : AppCompatActivity(),
        SharedPreferences.OnSharedPreferenceChangeListener,
        ConfigChecker.IConfigListener,
        RewardButton.IRewardHandler,
        Browser.IPageHandler,
        DialogInterface.OnShowListener
{

    private val TAG = MainActivity::class.java.simpleName

    private val mHideHandler = Handler()
    private var mContentView: View? = null
    // Second hiding step, posted by hide() UI_ANIMATION_DELAY ms after the action bar is hidden;
    // it needs mContentView from onCreate, or the !! throws.
    private val mHidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar
        mContentView!!.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    private val mHideRunnable = Runnable { hide() }
    // Their timers run until onDestroy cancels them.
    private val m_RewardButtons = ArrayList<RewardButton>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        this.window.setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_vulkan)
        supportActionBar?.setDisplayHomeAsUpEnabled (true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        mContentView           = findViewById(R.id.container)
        val table : TableLayout = findViewById (R.id.gameTable)

        // Globals must be filled before anything below runs, because the purchase listener,
        // onSharedPreferenceChanged and the reward callbacks dereference Globals.user and
        // Globals.browser with !!.
        Globals.browser = Browser(this);
        Globals.context = this;
        Globals.user = UserData(this);
        Globals.logger = Logger()
        Globals.lobby = LobbyManager(table)

        (mContentView as FrameLayout).addView (Globals.browser)

        m_RewardButtons.add (RewardButton (findViewById (R.id.daily_bonus), Globals.IConstants.cDailyRewardTime, Globals.IConstants.cDailyRewardKey, this))
        m_RewardButtons.add (RewardButton (findViewById (R.id.free_chips), Globals.IConstants.cFreeChipsTime, Globals.IConstants.cFreeChipsKey, this))

        // Called directly with nulls only to show the starting balance; the method ignores both
        // arguments.
        onSharedPreferenceChanged(null, null)

        findViewById<View>(R.id.button_purchase).setOnClickListener {
            Globals.user!!.purchaseCoins ()
        }

        // The config check is not started here but in onShow, so it runs only once the dialog is
        // on screen.
        m_loadingDialog = LoadingDialog.createInstance()
        m_loadingDialog?.setOnShowListener(this)
        m_loadingDialog?.show()

        // When the system bars become visible (flags 0), hiding is scheduled again after 500 ms,
        // keeping the screen immersive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            this.window.decorView.setOnSystemUiVisibilityChangeListener (View.OnSystemUiVisibilityChangeListener
            {
                visibility -> if (visibility == 0) delayedHide (500)
            })

        // Forwards three OneSignal tags to YandexMetrica as events named after their keys; absent
        // tags are skipped, and a JSONException stops the remaining reports in that block.
        OneSignal.getTags (OneSignal.GetTagsHandler
        {
            result ->
            if (result != null)
            {
                val c_reg   = "reg"
                val c_buy   = "buy"
                val c_valid = "validation_state"

                try
                {
                    if (result.has (c_reg))   YandexMetrica.reportEvent (c_reg, result.getString(c_reg))
                    if (result.has (c_buy))   YandexMetrica.reportEvent (c_buy, result.getString(c_buy))
                    if (result.has (c_valid)) YandexMetrica.reportEvent (c_valid, result.getString(c_valid))
                }
                catch (e : JSONException) { e.printStackTrace() }
            }
        })
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delayedHide(100)
    }
    override fun onResume()
    {
        super.onResume()
        // Bars may have been shown while the activity was away, so hiding is scheduled again on
        // every resume.
        delayedHide(100)
    }

    override fun onConfigurationChanged (newConfig : Configuration)
    {
        super.onConfigurationChanged(newConfig)

        // Orientation is forwarded only while the dialog is showing, since after dismissal the
        // field may be null.
        if (m_loadingDialog != null && m_loadingDialog!!.isShowing() == true)
            m_loadingDialog?.onOrientationChange (newConfig.orientation)
    }

    override fun onActivityResult (requestCode : Int, resultCode : Int, data : Intent?)
    {
        // The user data gets the first chance at activity results; only results it does not handle
        // reach the superclass.
        if (Globals.user!!.handleActivityResult (requestCode, resultCode, data) == false)
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy()
    {
        super.onDestroy()
        Globals.user?.dispose()
        m_RewardButtons.forEach { it.cancel() }
    }

    override fun onBackPressed ()
    {
        // Back first navigates inside the browser; the activity closes only when the browser
        // reports nothing to go back to.
        if (Globals.browser!!.handleBackKey() == false)
            super.onBackPressed()
    }

    private fun hide ()
    {
        supportActionBar?.hide()
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }
    private fun delayedHide (delayMillis: Int)
    {
        // Removing the pending runnable first means repeated calls keep only the last schedule,
        // e.g. 100 ms from onResume followed by 500 ms from the visibility listener leaves just
        // the 500 ms hide.
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    // Null means the dialog was already dismissed; onPageReady, onPageError and onShow clear it
    // after dismissing.
    internal var m_loadingDialog : LoadingDialog? = null

    private fun loadLocalContainer ()
    {
        // The local lobby lies under the curtain and the browser, so both leave the screen.
        SetCurtainVisible (false)
        Globals.browser?.visibility = View.INVISIBLE
    }

    override fun onSharedPreferenceChanged (_Pref : SharedPreferences?, _Key : String?)
    {
        findViewById<Button> (R.id.user_balance)?.let {
            // The balance is always reread from Globals.user, so any preference change refreshes
            // the button text.
            it.text = Globals.user!!.userCoins.toString()
        }
    }

    override fun onConfigReady (_link : String?)
    {
        // If _link differs from "", the browser loads a page and the dialog stays until a page
        // callback; otherwise the dialog closes at once and a local lobby is counted. Authorized
        // users get their autologin URL in place of _link.
        if (_link != "")
        {
            val url = if (Globals.user!!.isAuthorizedUser())
                Globals.user!!.getAutologinURL()
            else
                _link

            // The curtain covers the screen while loading, and this activity is registered as page
            // handler so onPageReady or onPageError follows.
            SetCurtainVisible (true)
            Globals.browser!!.loadUrl (url!!, this)
            Globals.logger!!.incGameLobby()
            Globals.logger!!.setUserValid(0)
        }
        else
        {
            m_loadingDialog?.dismiss()
            Globals.logger!!.incLocalLobby()
            Globals.logger!!.setUserValid(1)
        }
    }
    override fun onConfigProgress (_progress : Int?)
    {
        // The !! assumes progress only arrives while the dialog has not yet been cleared.
        m_loadingDialog!!.showProgress (_progress)
    }
    override fun onConfigFail ()
    {
        // Unauthorized users fall back after closing the dialog; authorized users keep the dialog,
        // which shows a server error.
        if (Globals.user!!.isAuthorizedUser() == false)
        {
            m_loadingDialog?.dismiss()
            loadLocalContainer()
        }
        else
        {
            m_loadingDialog?.showServerError()
        }
    }

    override fun onRewardReady (_ID : String)
    {
        Log.d(TAG, "onRewardReady " + _ID)
        // Maps the reward ID to its coin amount; any other ID changes nothing.
        if (_ID == Globals.IConstants.cFreeChipsKey)
            Globals.user!!.modifyUserCoins(Globals.IConstants.cFreeChipsCnt)
        else if (_ID == Globals.IConstants.cDailyRewardKey)
            Globals.user!!.modifyUserCoins(Globals.IConstants.cDailyRewardCnt)
    }

    override fun onPageReady(_url : String)
    {
        if (m_loadingDialog != null)
        {
            m_loadingDialog?.dismiss()
            m_loadingDialog = null
        }

        // Unregistering after the first finished page stops later page loads from calling back
        // here.
        Globals.browser?.removePageHandler(this)
    }

    override fun onPageError()
    {
        // Authorized users see the no-connection layer and the dialog is left as it is; others get
        // the dialog closed and the fallback.
        if (Globals.user!!.isAuthorizedUser() == false)
        {
            if (m_loadingDialog != null)
            {
                m_loadingDialog?.dismiss()
                m_loadingDialog = null
            }
            loadLocalContainer()
        }
        else
             SetNoConnectionVisible (true)
    }

    override fun onShow (dialogInterface : DialogInterface)
    {
        // Without a connection no config check runs and the dialog is always closed; authorized
        // users additionally see the no-connection layer.
        if (Globals.hasConnection())
        {
            val config = ConfigChecker(this, this)
            // On API 11 and above the check runs on the thread pool rather than the default serial
            // executor, so other AsyncTasks do not delay it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                config.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            else
                config.execute()
        }
        else
        {
            if (Globals.user!!.isAuthorizedUser() == true)
            {
                SetNoConnectionVisible(true)
                m_loadingDialog?.dismiss()
                m_loadingDialog = null
            }
            else
            {
                m_loadingDialog?.dismiss()
                m_loadingDialog = null
            }
        }
    }

    fun SetNoConnectionVisible (_IsVisible: Boolean)
    {
        // GONE also removes the layer from layout, not only from view.
        val visibility = (if (_IsVisible) View.VISIBLE else View.GONE)
        findViewById<View> (R.id.no_connection_layer).setVisibility(visibility)
    }

    fun SetCurtainVisible (_IsVisible: Boolean)
    {
        val visibility = (if (_IsVisible) View.VISIBLE else View.GONE)
        findViewById<View> (R.id.curtain_layer).setVisibility(visibility)
    }

    companion object {

        /**
         * Delay in ms between hiding the action bar and hiding the system bars.
         */
        private var UI_ANIMATION_DELAY = 300
    }
}
