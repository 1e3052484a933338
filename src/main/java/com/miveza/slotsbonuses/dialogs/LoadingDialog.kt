/*
 * A full-screen, non-cancelable loading dialog that shows progress and a server-error image whose
 * artwork matches the screen orientation. createInstance sets the layout before the dialog is
 * shown, so onCreate can find the views. onCreate then applies the current orientation, and
 * callers pass later orientation changes through onOrientationChange.
 */
package com.miveza.slotsbonuses.dialogs

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar

import com.miveza.slotsbonuses.Globals
import com.miveza.slotsbonuses.R

class LoadingDialog(_context: Context) : Dialog(_context, R.style.full_screen_dialog) {

    /**
     * Starts as portrait, so a first call with portrait changes nothing and keeps the layout's own
     * image, while landscape swaps it.
     */
    private var m_DesignOrientation = Configuration.ORIENTATION_PORTRAIT

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // Back presses and outside taps don't close it, so only code can dismiss it.
        setCancelable(false);

        onOrientationChange(Globals.context!!.resources.configuration.orientation);
    }

    fun showProgress(_progress: Int?) {
        val progressView: ProgressBar = findViewById<ProgressBar>(R.id.progress)
        // A null value throws here, so callers must always pass a number.
        progressView.setProgress(_progress!!)
    }

    fun showServerError() {
        val errorView = findViewById<ImageView>(R.id.server_error)
        errorView.setVisibility(View.VISIBLE)
    }

    fun onOrientationChange(orientation: Int) {
        if (m_DesignOrientation != orientation) {
            m_DesignOrientation = orientation
            val errorView = findViewById<ImageView>(R.id.server_error)
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                errorView.setImageResource(R.drawable.server_error_landscape)
            else
                errorView.setImageResource(R.drawable.server_error_portrait)
        }
    }

    companion object {
        fun createInstance(): LoadingDialog {
            val ret = LoadingDialog(Globals.context!!)
            ret.setContentView(R.layout.loading_dialog)
            return ret
        }
    }
}
