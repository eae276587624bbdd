/*
 * Makes a bottom sheet dialog fragment open fully once its view is laid out, and keeps it open. On
 * the first layout pass it takes the fragment view's parent as the sheet container, sets its
 * behavior to expanded, and adds a callback that resists dragging.
 */
package unnamed

import android.view.View
import android.view.ViewTreeObserver
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * 全屏布局监听器
 */
class ExpandOnLayoutListener(
    private val fragment: BottomSheetDialogFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Unregistering before anything else makes this run once, not after every later layout.
        fragment.view?.viewTreeObserver?.removeGlobalOnLayoutListener(this)
        val view = fragment.view?.parent as? View

        view?.let {
            val behaviorFragment = BottomSheetBehavior.from(view)
            behaviorFragment.state = BottomSheetBehavior.STATE_EXPANDED
            behaviorFragment.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        // Switching back to expanded as soon as a drag begins keeps the sheet from
                        // being swiped down.
                        behaviorFragment.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            })
        }
    }
}
