/*
 * Shows an image captcha in a frame that stacks a retry label, the captcha image and a progress
 * spinner, and shows only one of them according to a LoadState. Callers can push states through
 * setLoadState from any thread, and each update is posted to the view's queue. A Loaded state with
 * a missing payload, or an image that fails to decode, is turned into LoadError. The frame accepts
 * clicks only in Loaded and LoadError, and a click runs the retry callback registered through
 * setOnRetryListener.
 */
package com.brasaza.gaia.core.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.brasaza.gaia.account.model.ImgCaptcha
import com.brasaza.gaia.core.net.LoadState
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import unnamed.AppHelper
import unnamed.StringUtils
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("SetTextI18n")
class ImgVerificationCodeView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    /**
     * Guards setOnRetryListener so the retry callback can be registered only once; a second call
     * throws.
     */
    private val listenerSet = AtomicBoolean(false)

    /**
     * All three children get this one centered MATCH_PARENT params object, so each fills the frame
     * and they overlap exactly.
     */
    private val para: FrameLayout.LayoutParams by lazy {
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            this.gravity = Gravity.CENTER
        }
    }

    private val imgView by lazy {
        ImageView(context).apply {
            // FIT_XY stretches the decoded bitmap to the frame's size and ignores its aspect
            // ratio.
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = this@ImgVerificationCodeView.para
        }
    }

    private val textView by lazy {
        TextView(context).apply {
            layoutParams = this@ImgVerificationCodeView.para
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(Color.WHITE)
            text = "点击重试"
        }
    }

    private val loadView by lazy {
        ProgressBar(context).apply {
            layoutParams = this@ImgVerificationCodeView.para
            // Converts 4dp to pixels (4dp at density 3.0 gives 12px). If AppHelper.context
            // returns null, it falls back to 12 raw pixels.
            val padding = AppHelper.context?.let {
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 4f, it.resources.displayMetrics).toInt()
            } ?: 12
            setPadding(padding, padding, padding, padding)
        }
    }

    init {
        // Views added later draw on top, so the spinner sits over the image and the image over the
        // label; INVISIBLE keeps each child's layout space.
        addView(textView)
        addView(imgView)
        addView(loadView)

        // Starts in Loading, so the spinner shows and clicks are disabled once the posted runnable
        // runs.
        setLoadState(LoadState.Loading)
    }

    fun setOnRetryListener(callback: () -> Unit) {
        // A second call throws RuntimeException and leaves the first listener in place.
        if (listenerSet.get()) throw RuntimeException("can only set once.")
        listenerSet.set(true)
        this.setOnClickListener(RetryClickListener(callback))
    }

    fun setLoadState(status: LoadState) {
        //状态可能在其他线程发布，统一切到主线程更新界面
        post {
            when (status) {
                is LoadState.Loading -> {
                    // A disabled frame does not perform clicks, so retry cannot fire while a
                    // request is in flight.
                    isEnabled = false

                    loadView.visibility = View.VISIBLE
                    imgView.visibility = View.INVISIBLE
                    textView.visibility = View.INVISIBLE
                }
                is LoadState.Loaded -> {
                    // The payload is cast to ImgCaptcha?, and a null payload is sent to the error
                    // branch.
                    val data = status.data() as ImgCaptcha?
                    if (data == null) {
                        // Calling setLoadState again posts another runnable, so the error view
                        // appears on a later queue turn and this one returns without touching the
                        // views.
                        setLoadState(LoadState.LoadError())
                        return@post
                    }

                    // captcha_img holds the image as a base64 string, and a null decode result
                    // also falls back to the error view.
                    val bitmap = StringUtils.decodeBase64Bitmap(data.captcha_img)
                    if (bitmap == null) {
                        setLoadState(LoadState.LoadError())
                        return@post
                    }

                    isEnabled = true

                    imgView.setImageBitmap(bitmap)

                    loadView.visibility = View.INVISIBLE
                    imgView.visibility = View.VISIBLE
                    textView.visibility = View.INVISIBLE
                }
                is LoadState.LoadError -> {
                    // Enabled so that a tap anywhere in the frame, including on the label,
                    // triggers a retry.
                    isEnabled = true

                    loadView.visibility = View.INVISIBLE
                    imgView.visibility = View.INVISIBLE
                    textView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Runs the retry callback first and then reports the click to the analytics auto-track helper.
     */
    internal class RetryClickListener(private val callback: () -> Unit) : OnClickListener {
        @SensorsDataInstrumented
        override fun onClick(v: View?) {
            callback()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }
}
