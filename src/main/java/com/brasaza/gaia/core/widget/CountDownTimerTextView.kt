/*
 * A TextView that works as a countdown button. setClickGuard installs a single click listener that
 * disables the view whenever its callback returns true. setCounting(true) then runs a countdown on
 * the main thread, showing the remaining seconds and restoring the default text and enabled state
 * when it finishes. setCounting(false) re-enables the view early. The click callback and
 * setCounting share the view's clickable and enabled flags, so the expected order is guard, then a
 * click, then setCounting.
 */
package com.brasaza.gaia.core.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("SetTextI18n")
class CountDownTimerTextView(context: Context, attrs: AttributeSet) :
    TextView(context, attrs) {
    /**
     * Records whether setClickGuard has already run, so that a second call throws instead of
     * replacing the listener.
     */
    private val callbackBound = AtomicBoolean(false)
    var defaultDescri = "获取验证码"
    var defaultCount = 60

    init {
        // The text is read here at construction, so a later change to defaultDescri only shows
        // after a countdown finishes.
        text = defaultDescri
        isClickable = true
        isEnabled = true
    }

    fun setClickGuard(callback: () -> Boolean) {
        if (callbackBound.get()) {
            throw RuntimeException("can only set once.")
        }
        callbackBound.set(true)
        setOnClickListener(object : View.OnClickListener {
            @SensorsDataInstrumented
            override fun onClick(view: View) {
                // The view stays disabled until setCounting(false) or onFinish re-enables it.
                if (callback()) {
                    isClickable = false
                    isEnabled = false
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        })
    }

    fun setCounting(on: Boolean) {
        if (on) {
            // Starting the timer on the main thread keeps text updates on the UI thread; other
            // threads hand the start off through post.
            if (Thread.currentThread() === Looper.getMainLooper().thread) {
                startCountDown()
            } else {
                post {
                    startCountDown()
                }
            }
        } else {
            // Only the enabled state is restored; the text and any running countdown are left as
            // they are.
            isClickable = true
            isEnabled = true
        }
    }

    private fun startCountDown() {
        // The full count shows at once. For example, with defaultCount 60 the timer runs 60000 ms
        // and ticks each 1000 ms, and integer division turns 59999 ms into "59s".
        text = "${defaultCount}s"
        val countDownTimer: CountDownTimer =
            object : CountDownTimer(1000L * defaultCount, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    text = "${millisUntilFinished / 1000}s"
                }

                override fun onFinish() {
                    text = defaultDescri
                    isClickable = true
                    isEnabled = true
                }
            }
        countDownTimer.start()
    }
}
