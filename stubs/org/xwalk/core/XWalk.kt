/*
 * Stand-in for the Crosswalk web view (org.xwalk.core), which no registry serves. XWalkView fetches
 * each page itself on a background thread, follows redirects itself, asks the resource client's
 * shouldOverrideUrlLoading for every new URL, reports the load to the UI client on the main thread
 * and keeps the navigation history. It fetches pages; it renders nothing.
 */
package org.xwalk.core

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import java.net.HttpURLConnection
import java.net.URL

open class XWalkView : FrameLayout {
    constructor(context: Context, activity: Activity) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private val m_main = Handler(Looper.getMainLooper())
    private var m_uiClient: XWalkUIClient? = null
    private var m_resourceClient: XWalkResourceClient? = null
    private var m_loadingUrl: String? = null
    private var m_loadId = 0
    val navigationHistory = XWalkNavigationHistory(this)
    /** The page last loaded. */
    var url: String? = null
        private set

    fun setUIClient(client: XWalkUIClient) { m_uiClient = client }

    fun setResourceClient(client: XWalkResourceClient) { m_resourceClient = client }

    /**
     * content is ignored in this stub, which always fetches url. Crosswalk's load shows a non-null
     * content string, using url as its base.
     */
    fun load(url: String, content: String?) = open(url, true)

    fun stopLoading() {
        val url = m_loadingUrl ?: return
        m_loadingUrl = null
        m_loadId++
        m_uiClient?.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.CANCELLED)
    }

    internal fun open(url: String, isNew: Boolean) {
        stopLoading()
        if (isNew && m_resourceClient?.shouldOverrideUrlLoading(this, url) == true) return
        m_loadingUrl = url
        m_uiClient?.onPageLoadStarted(this, url)
        fetch(url, isNew, ++m_loadId)
    }

    private fun fetch(url: String, isNew: Boolean, loadId: Int) = Thread {
        var redirect: String? = null
        var status = -1
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            status = connection.responseCode
            if (status in 300..399) redirect = URL(URL(url), connection.getHeaderField("Location")).toString()
            else (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
        } catch (e: Exception) {
            status = -1
        }
        m_main.post { if (loadId == m_loadId) arrived(url, isNew, loadId, redirect, status) }
    }.start()

    private fun arrived(url: String, isNew: Boolean, loadId: Int, redirect: String?, status: Int) {
        if (redirect != null) {
            if (m_resourceClient?.shouldOverrideUrlLoading(this, redirect) == true) m_loadingUrl = null
            else {
                m_loadingUrl = redirect
                fetch(redirect, isNew, loadId)
            }
            return
        }
        m_loadingUrl = null
        if (status in 200..399) {
            this.url = url
            if (isNew) navigationHistory.add(url)
            m_resourceClient?.onLoadFinished(this, url)
            m_uiClient?.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED)
        } else {
            m_resourceClient?.onReceivedLoadError(this, status, "load failed", url)
            m_uiClient?.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FAILED)
        }
    }
}

open class XWalkUIClient(view: XWalkView) {
    enum class LoadStatus { FINISHED, FAILED, CANCELLED }

    open fun onPageLoadStarted(view: XWalkView, url: String) {}

    open fun onPageLoadStopped(view: XWalkView, url: String, status: LoadStatus) {}
}

open class XWalkResourceClient(view: XWalkView) {
    open fun shouldOverrideUrlLoading(view: XWalkView, url: String): Boolean = false

    open fun onLoadFinished(view: XWalkView, url: String) {}

    open fun onReceivedLoadError(view: XWalkView, errorCode: Int, description: String, failingUrl: String) {}
}

class XWalkNavigationHistory(private val m_view: XWalkView) {
    enum class Direction { BACKWARD, FORWARD }

    private val m_urls = ArrayList<String>()
    private var m_index = -1

    fun canGoBack() = m_index > 0

    fun navigate(direction: Direction, steps: Int) {
        val index = if (direction == Direction.BACKWARD) m_index - steps else m_index + steps
        if (index in m_urls.indices) {
            m_index = index
            m_view.open(m_urls[index], false)
        }
    }

    internal fun add(url: String) {
        while (m_urls.size > m_index + 1) m_urls.removeAt(m_urls.size - 1)
        m_urls.add(url)
        m_index++
    }
}

object XWalkPreferences {
    const val SUPPORT_MULTIPLE_WINDOWS = "support-multiple-windows"
    private val m_values = HashMap<String, Any>()

    /**
     * Values are stored here but read by nothing, unlike Crosswalk, where a preference changes how
     * views behave.
     */
    fun setValue(key: String, enabled: Boolean) { m_values[key] = enabled }
}
