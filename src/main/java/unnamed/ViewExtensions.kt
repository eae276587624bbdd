package unnamed

import android.view.View

/**
 * VISIBLE when [visible] is true, otherwise GONE, so a hidden view takes no space.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Click listener that drops taps coming within [interval] ms of the last accepted one, so a double
 * tap cannot run [action] twice. The time lives in this listener, so each call starts afresh.
 */
fun <T : View> T.singleClick(interval: Long = 1000L, action: (T) -> Unit) {
    // 0 lets the first tap through.
    var lastClickTime = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - lastClickTime > interval) {
            lastClickTime = now
            action(this)
        }
    }
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}
