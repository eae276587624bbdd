package unnamed

import android.view.View

object ViewUtils {
    /** true shows the view, false removes it from the layout (GONE). */
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** true hides the view but keeps its space (INVISIBLE), false shows it. */
    fun setHidden(view: View, hidden: Boolean) {
        view.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
    }
}
