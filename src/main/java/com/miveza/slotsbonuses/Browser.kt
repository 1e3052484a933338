package com.miveza.slotsbonuses

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Toast

import com.miveza.slotsbonuses.Globals.IConstants
import com.onesignal.OneSignal

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.net.URLDecoder
import java.util.regex.Pattern

import org.xwalk.core.XWalkNavigationHistory
import org.xwalk.core.XWalkPreferences
import org.xwalk.core.XWalkResourceClient
import org.xwalk.core.XWalkUIClient
import org.xwalk.core.XWalkUIClient.LoadStatus
import org.xwalk.core.XWalkView

class Browser: XWalkView
{
    enum class REDIRECT_STATE
    {
        DISABLED,
        AUTOLOGIN,
        PENDING
    }

    interface IPageHandler
    {
        fun onPageReady(_url: String)
        fun onPageError()
    }
    private val TAG = Browser::class.java.simpleName
    private var m_handler: IPageHandler? = null
    private var m_redirectState = REDIRECT_STATE.DISABLED
    // pages on which the browser stays hidden
    private val m_firewall = arrayListOf("https://games.casino.example/")
    private var isPageFailed = false
    private var m_token = ""

    constructor(context: Context): super(context, context as Activity)
    {
        init()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    {
        init()
    }

    protected fun init()
    {
        setResourceClient(ResourceClient(this))
        setUIClient(UIClient(this))

        XWalkPreferences.setValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS, false)

        visibility = View.INVISIBLE
    }

    fun handleBackKey() : Boolean
    {
        var ret = false
        if (visibility == View.VISIBLE && this.canGoBack())
        {
            this.goBack()
            ret = true
        }
        return ret
    }


    fun loadUrl(_url: String)
    {
        this.load(_url, null)
    }

    fun loadUrl(_url: String, _handler: IPageHandler)
    {
        m_handler = _handler
        this.load(_url, null)
    }
    fun removePageHandler(_handler: IPageHandler)
    {
        if (m_handler === _handler) m_handler = null
    }

    protected fun shouldOverrideURL(_URL: String): Boolean
    {
        Log.d(TAG, ">>>shouldOverrideURL: $_URL")
        if (m_firewall.contains(_URL)) this.visibility = View.INVISIBLE
        checkAutologin(_URL)
        return false
    }

    protected fun onPageReady(_URL: String)
    {
        Log.d(TAG, ">>>onPageReady: $_URL")

        if (isPageFailed)
        {
            Log.i(TAG, ">>>onPageReady FAILED")
            isPageFailed = false
            m_redirectState = REDIRECT_STATE.DISABLED
        }
        else
        {
            if (!m_firewall.contains(_URL)) this.visibility = View.VISIBLE
            m_handler?.onPageReady(_URL)
            when (m_redirectState)
            {
                REDIRECT_STATE.AUTOLOGIN -> m_redirectState = REDIRECT_STATE.PENDING
                REDIRECT_STATE.PENDING ->
                {
                    callYS(_URL)
                    m_redirectState = REDIRECT_STATE.DISABLED
                }
                else -> {}
            }
        }
    }

    protected fun onPageCanceled(_URL: String)
    {
        Log.d(TAG, "page canceled: $_URL")
    }

    protected fun onPageError(_URL: String, status: LoadStatus)
    {
        this.visibility = View.INVISIBLE
        if (!Globals.hasConnection()) Toast.makeText(Globals.context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show()

        if (status == LoadStatus.FAILED)
        {
            Log.i(TAG, ">>>onPageError FAILED")
            m_handler?.onPageError()
            this.stopLoading()
            isPageFailed = true
        }
    }

    protected fun canGoBack(): Boolean
    {
        return this.navigationHistory.canGoBack()
    }

    protected fun goBack()
    {
        this.navigationHistory.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1)
    }

    protected fun checkAutologin(_URL : String)
    {
        var urlLink: Uri
        try
        {
            urlLink = Uri.parse(
                URLDecoder.decode(
                    _URL,
                    "UTF-8"
                )
            )
        }
        catch (e: Exception)
        {
            Log.e(TAG, e.localizedMessage)
            return
        }

        val _query = urlLink.query
        if (_query != null && _query.contains(IConstants.cAutoLogin))
        {
            if (!Globals.user!!.getAutologinURL().equals(_URL, true))
            {
                Log.d(TAG, "store autologin URL: $_URL")
                Globals.user!!.storeAuthorization(patchAutologinTrack(_URL))
                if (urlLink.queryParameterNames.contains("token"))
                {
                    m_token = urlLink.getQueryParameter("token")!!
                }
                m_redirectState = REDIRECT_STATE.AUTOLOGIN
            }
        }

        if (_URL.contains(IConstants.cKeyLogout))
        {
            Globals.user!!.resetAuthorization()
        }
    }

    private fun patchAutologinTrack(url: String): String
    {
        var ret = url

        // replace the 'skip' match with our track code
        var p = Pattern.compile(IConstants.cSkipRE)
        var m = p.matcher(url)
        if (m.find())
        {
            ret = m.replaceFirst(IConstants.cTrack + IConstants.cTrackCode + IConstants.cSeparator)
        }
        else
        {
            // otherwise replace the existing track match
            p = Pattern.compile(IConstants.cTrackRE)
            m = p.matcher(url)
            if (m.find())
            {
                ret = m.replaceFirst(IConstants.cTrack + IConstants.cTrackCode + IConstants.cSeparator)
            }
        }
        return ret
    }


    protected fun callYS(_URL : String)
    {
        Log.d(TAG, "========callYS Lobby URL: $_URL")
        val urlLink = Uri.parse(_URL)
        val _host = urlLink.host

        val status = OneSignal.getPermissionSubscriptionState()
        val os_userID = status.subscriptionStatus.userId

        val req_key = context.getString(R.string.ys_hash)
        val ys_URL = "https://$_host/token/fire-sign-up-pixel-by-autologin/?signature=$req_key&token=$m_token&OSID=$os_userID"
        val request = YSRequest()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ys_URL)
        }
        else
        {
            request.execute(ys_URL)
        }
    }

    private inner class YSRequest : AsyncTask<String, String, String>()
    {
        override fun doInBackground(vararg params: String) : String
        {
            val ys_URL = params[0]
            var ret = ""
            try
            {
                val url = URL(ys_URL)
                val connection = url.openConnection()
                connection.connect()

                // Read the input stream into a String
                val inputStream = connection.getInputStream()
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                try
                {
                    var line = bufferedReader.readLine()
                    while (line != null)
                    {
                        stringBuilder.append(line)
                        line = bufferedReader.readLine()
                    }
                }
                finally
                {
                    bufferedReader.close()
                    inputStreamReader.close()
                }
                ret = stringBuilder.toString()
            }
            catch (e : Exception)
            {
                Log.d(TAG, e.localizedMessage)
            }

            return ret
        }

        override fun onPostExecute(result: String)
        {
            super.onPostExecute(result)
        }

    }

    private inner class UIClient(view: XWalkView): XWalkUIClient(view)
    {
        var m_isTimeout = true
        val c_timeout = 15000L
        var myHandler: Handler = Handler(Looper.myLooper())
        val run = Runnable {
            if (m_isTimeout)
            {
                Log.i(TAG, ">>>error from timeout handler")
                this@Browser.onPageError("",LoadStatus.FAILED)
            }
        }

        override fun onPageLoadStarted(view: XWalkView, url: String)
        {
            super.onPageLoadStarted(view, url)
            m_isTimeout = true
            myHandler.removeCallbacks(run)
            myHandler.postDelayed(run, c_timeout)
        }

        override fun onPageLoadStopped(view: XWalkView, url: String, status: LoadStatus)
        {
            super.onPageLoadStopped(view, url, status)
            m_isTimeout = false
            when (status)
            {
                LoadStatus.FINISHED -> this@Browser.onPageReady(url)
                LoadStatus.CANCELLED -> this@Browser.onPageCanceled(url)
                LoadStatus.FAILED ->
                {
                    Log.i(TAG, ">>>onPageLoadStopped, status=FAILED url:$url")
                    this@Browser.onPageError(url,status)
                }
            }
        }
    }

    private inner class ResourceClient(view: XWalkView): XWalkResourceClient(view)
    {
        override fun shouldOverrideUrlLoading(view: XWalkView, url: String): Boolean
        {
            super.shouldOverrideUrlLoading(view, url)
            return this@Browser.shouldOverrideURL(url)
        }

        override fun onLoadFinished(view: XWalkView, url: String)
        {
            super.onLoadFinished(view, url)
        }

        override fun onReceivedLoadError(
            view: XWalkView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {

        }
    }


}
