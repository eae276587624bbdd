/*
 * Extensions that show and hide the soft keyboard, plus a keyboard listener that infers open and
 * close from changes in the window's visible height. showHideBottomBtnByKeyboards builds on
 * setSoftKeyBoardListener to hide a view while the keyboard is up, and KeyboardUtils forwards to
 * each extension for callers that pass the receiver as an argument.
 */
package unnamed

import android.app.Activity
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment

fun EditText.showKeyboard() {
    apply {
        // The view is made focusable and focused first, since the input method shows only for the
        // view that holds focus.
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
        val inputManager =
            context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(this, 0)
    }
}

fun EditText.showKeyboardWithDelay(delay:Long) {
    postDelayed({showKeyboard()},delay)
}

fun View.hideKeyboardWithDelay(delay:Long = 0L){
    // The service is looked up when the delayed task runs, and the hide is skipped if the input
    // method is not active at that moment.
    postDelayed({
        context.getSystemService(Activity.INPUT_METHOD_SERVICE).let {
            it as InputMethodManager
            if(!it.isActive) return@postDelayed
            it.hideSoftInputFromWindow(windowToken, 0)
        }
    },delay)
}

fun Activity.hideKeyboard() {
    val it = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    if (!it.isActive || currentFocus == null) {
        return
    }
    currentFocus?.windowToken?.let { token ->
        it.hideSoftInputFromWindow(
            token,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }
}

fun Fragment.hideKeyboard() {
    activity?.hideKeyboard()
}

fun Activity.hideKeyBoardOnTouch(event: MotionEvent, v: View?) {
    // Any exception while measuring is swallowed.
    kotlin.runCatching {
        if (v != null) {
            if (v is EditText) {
                val l = intArrayOf(0, 0)
                v.getLocationInWindow(l)
                val left = l[0]
                val top = l[1]
                val bottom = top + v.height
                val right = left + v.width
                // Hides the keyboard and clears focus when the touch falls outside the field; e.g.
                // a field at (20, 100) sized 200x50 spans x 20..220 and y 100..150, so a touch at
                // y 300 hides the keyboard.
                if (event.rawX < left || event.rawX > right || event.rawY < top || event.rawY > bottom) {
                    hideKeyboard()
                    v.clearFocus()
                }
            }
        }
    }
}

fun Activity.setSoftKeyBoardListener(
    upCallback: ((Int) -> Unit)? = null,
    downCallback: ((Int) -> Unit)? = null
) {
    // The listener captures this variable, so it keeps the last accepted visible height across
    // layouts; the first layout only stores the baseline.
    var previousKeyboardHeight = 0
    val rootView = window.decorView
    rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            val displayHeight: Int = rect.height()
            println("" + displayHeight)
            if (previousKeyboardHeight == 0) {
                previousKeyboardHeight = displayHeight
                return
            }
            if (previousKeyboardHeight == displayHeight) return
            // Only changes over 200 px count; e.g. going from 1800 to 1000 reports 800 as keyboard
            // up, while a change of 150 is ignored and leaves the baseline as it was.
            if (previousKeyboardHeight - displayHeight > 200) {
                upCallback?.invoke(previousKeyboardHeight - displayHeight)
                previousKeyboardHeight = displayHeight
                return
            }
            if (displayHeight - previousKeyboardHeight > 200) {
                downCallback?.invoke(displayHeight - previousKeyboardHeight)
                previousKeyboardHeight = displayHeight
                return
            }
        }
    })
}

fun Activity.showHideBottomBtnByKeyboards(
    button: View
) {
    // null means no pending decision; the delayed tasks read true or false 50 ms later.
    var waitToShow: Boolean? = null
    var lastOpenKeyboards = 0L
    setSoftKeyBoardListener(upCallback = {
        if (System.currentTimeMillis() - lastOpenKeyboards > 100) {
            waitToShow = null
        }
        if (waitToShow == null) {
            button.visibility = View.GONE
            waitToShow = false
            return@setSoftKeyBoardListener
        }
        waitToShow = false
        button.postDelayed({
            button.visibility = when {
                waitToShow!! -> View.VISIBLE
                else -> View.GONE
            }
        }, 50)
    }, downCallback = {
        lastOpenKeyboards = System.currentTimeMillis()
        waitToShow = true
        button.postDelayed({
            button.visibility = when {
                waitToShow!! -> View.VISIBLE
                else -> View.GONE
            }
        }, 50)
    })
}

/**
 * Facade over the extensions above, for callers that pass the receiver as the first argument.
 */
object KeyboardUtils {
    fun showKeyboard(editText: EditText) = editText.showKeyboard()

    fun showKeyboardWithDelay(editText: EditText, delay: Long) = editText.showKeyboardWithDelay(delay)

    fun hideKeyboardWithDelay(view: View, delay: Long = 0L) = view.hideKeyboardWithDelay(delay)

    fun hideKeyboard(activity: Activity) = activity.hideKeyboard()

    fun hideKeyboard(fragment: Fragment) = fragment.hideKeyboard()

    fun setSoftKeyBoardListener(
        activity: Activity,
        upCallback: ((Int) -> Unit)? = null,
        downCallback: ((Int) -> Unit)? = null
    ) = activity.setSoftKeyBoardListener(upCallback, downCallback)

    fun showHideBottomBtnByKeyboards(activity: Activity, button: View) = activity.showHideBottomBtnByKeyboards(button)
}
