/*
 * Fetches the config URL in the background. Its body is the remote lobby link ("" means no remote
 * lobby); an error status or an exception fails the check. Download progress is reported in %.
 */
package com.miveza.slotsbonuses

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Results reach the listener only through onProgressUpdate and onPostExecute, which AsyncTask runs
 * on the main thread. A null result means failure, so an empty body still goes to onConfigReady as
 * "".
 */
class ConfigChecker(_context: Context, private val m_listener: IConfigListener) : AsyncTask<Void, Int, String?>() {

    interface IConfigListener {
        fun onConfigReady(_link: String?)
        fun onConfigProgress(_progress: Int?)
        fun onConfigFail()
    }

    private val TAG = ConfigChecker::class.java.simpleName
    /**
     * The URL is read once, at construction, so the context is used only here and is not kept.
     */
    private val m_url = _context.getString(R.string.config_url)

    override fun doInBackground(vararg params: Void?): String? {
        try {
            val connection = URL(m_url).openConnection() as HttpURLConnection
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "config status " + connection.responseCode)
                return null
            }
            // contentLength is -1 when the server sends no length, so progress is published only
            // when total is positive.
            val total = connection.contentLength
            val body = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            connection.inputStream.use {
                var count = it.read(buffer)
                while (count >= 0) {
                    body.write(buffer, 0, count)
                    // The product comes before the division so the integer result isn't truncated
                    // to 0. For example, 2048 bytes read of 4096 gives 2048*100/4096 = 50.
                    if (total > 0) publishProgress(body.size() * 100 / total)
                    count = it.read(buffer)
                }
            }
            // Trimming strips a trailing newline or spaces, so a body of only whitespace becomes
            // "", the no-remote-lobby case.
            return body.toString("UTF-8").trim()
        } catch (e: Exception) {
            // Any exception, such as a malformed URL or a network error, ends as null and so as
            // onConfigFail.
            Log.d(TAG, "config failed: " + e)
            return null
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // Only the first value is forwarded, since each publishProgress call passes exactly one.
        m_listener.onConfigProgress(values[0])
    }

    override fun onPostExecute(result: String?) {
        if (result == null) m_listener.onConfigFail() else m_listener.onConfigReady(result)
    }
}
