// Stand-in for the hjq Toast library (not served by the registry): only the members the app calls.
// Shows a plain android.widget.Toast, with the custom view and gravity the app sets.
package com.hjq.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast

object ToastUtils {

    private var application: Application? = null
    private var view: View? = null
    private var gravity: Int? = null
    private var xOffset = 0
    private var yOffset = 0
    private var toast: Toast? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) {
        this.gravity = gravity
        this.xOffset = xOffset
        this.yOffset = yOffset
    }

    /** The view's TextView with id android.R.id.message (or the view itself) gets the text. */
    @JvmStatic
    fun setView(view: View?) {
        this.view = view
    }

    private fun findTextView(view: View): TextView? {
        if (view is TextView) return view
        view.findViewById<TextView?>(android.R.id.message)?.let { return it }
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                findTextView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    @JvmStatic
    fun show(text: CharSequence?) {
        val context = application ?: return
        if (text.isNullOrEmpty()) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { show(text) }
            return
        }
        toast?.cancel()
        val custom = view
        val t = if (custom != null) {
            findTextView(custom)?.text = text
            @Suppress("DEPRECATION")
            Toast(context).apply {
                duration = if (text.length > 20) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                this.view = custom
            }
        } else {
            Toast.makeText(context, text, if (text.length > 20) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
        }
        gravity?.let { t.setGravity(it, xOffset, yOffset) }
        toast = t
        t.show()
    }
}
