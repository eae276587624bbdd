/*
 * A labelled value row that inflates its layout into itself and exposes chainable setters, each
 * returning the view. setContent decides what is shown and also sets the visibility of the right
 * icon and the copy icon, so call setRightIcon or setCopyVisible after setContent if you want
 * different visibility. The two click setters wrap the callback in a listener that drops taps
 * closer than one second apart.
 */
package com.brasaza.gaia.core.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.brasaza.gaia.R

class VinTxtLineView(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    private val contentView = LayoutInflater.from(context).inflate(R.layout.view_vin_txt_line, this)

    /**
     * Reads the text back from the view, so after empty input it returns the placeholder (by
     * default "--"), not the original value.
     */
    fun getContent() = contentView.findViewById<TextView>(R.id.tv_value).text.toString()

    @SuppressLint("DefaultLocale")
    fun setContent(txt: CharSequence?, emptyText: String = "--"): VinTxtLineView {
        // Input counts as empty if it is null or blank once every "null" is removed, ignoring
        // case. For example "Null ", "nullnull" and "   " are empty, while "annulled" becomes
        // "aned" and is shown.
        val empty = txt == null || txt.toString().lowercase().replace("null", "").trim().isEmpty() ||
                txt.toString().lowercase() == "null"
        if (empty) {
            contentView.findViewById<TextView>(R.id.tv_value).text = emptyText
            contentView.findViewById<ImageView>(R.id.img_right_icon).isVisible = false
            contentView.findViewById<ImageView>(R.id.tv_copy).isVisible = false
        }
        if (!empty) {
            contentView.findViewById<TextView>(R.id.tv_value).text = txt
            contentView.findViewById<ImageView>(R.id.img_right_icon).isVisible = true
            contentView.findViewById<ImageView>(R.id.tv_copy).isVisible = true
        }
        return this
    }

    fun setRightIcon(res: Int): VinTxtLineView {
        val v = contentView.findViewById<ImageView>(R.id.img_right_icon)
        // A resource id of 0 hides the icon instead of loading an image.
        if (res == 0) {
            v.isVisible = false
        } else {
            v.isVisible = true
            v.setImageResource(res)
        }

        return this
    }

    fun setRightIconClickListener(listener: (() -> Unit)?): VinTxtLineView {
        contentView.findViewById<ImageView>(R.id.img_right_icon).setOnClickListener(object : View.OnClickListener {
            // The timestamp belongs to this listener instance, so setting a new listener resets
            // the throttle.
            private var mLastClickTime: Long = 0

            override fun onClick(v: View?) {
                val curTime = System.currentTimeMillis()
                // The timestamp starts at 0, so the first tap always passes. A tap 800 ms after an
                // accepted one is dropped, and one 1200 ms after is accepted. Dropped taps do not
                // move the timestamp.
                if (curTime - mLastClickTime > 1000) {
                    mLastClickTime = curTime
                    listener?.invoke()
                }
            }
        })
        return this
    }


    fun setCopyClickListener(listener: (() -> Unit)?): VinTxtLineView {
        contentView.findViewById<ImageView>(R.id.tv_copy).setOnClickListener(object : View.OnClickListener {
            private var mLastClickTime: Long = 0

            override fun onClick(v: View?) {
                val curTime = System.currentTimeMillis()
                // Uses the same one-second throttle as the right-icon listener, with its own
                // timestamp.
                if (curTime - mLastClickTime > 1000) {
                    mLastClickTime = curTime
                    listener?.invoke()
                }
            }
        })
        return this
    }

    fun setCopyVisible(visible: Boolean): VinTxtLineView {
        contentView.findViewById<ImageView>(R.id.tv_copy).isVisible = visible
        return this
    }

}
