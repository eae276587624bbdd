/*
 * A base bottom-sheet dialog fragment that keeps a single inflated root view across view
 * recreations. Subclasses supply the layout through layoutRes and fill it in setupContent.
 * setupContent runs once per view lifetime, guarded by viewCreated, which onDestroyView resets.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class ArriveNoticeBottomSheet : BottomSheetDialogFragment() {

    private var rootView: View? = null
    private var viewCreated: Boolean = false

    protected abstract val layoutRes: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parent = rootView?.parent

        val hasCreatedViewState = rootView != null
        // A reused root view may still be attached to its old container, and adding a view that
        // already has a parent throws, so it is detached first.
        if (hasCreatedViewState) {
            (parent as? ViewGroup)?.removeView(rootView)
        }
        if (!hasCreatedViewState) {
            // attachToRoot is false because the fragment attaches the returned view itself.
            rootView = inflater.inflate(layoutRes, container, false)
        }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let { activity ->
            dialog?.ownerActivity = activity
        }

        // Restores the dialog's own state if it was saved under the dialog fragment's saved-state
        // key.
        val dialogState = savedInstanceState?.getBundle("android:savedDialogState")
        if (dialogState != null) {
            dialog?.onRestoreInstanceState(dialogState)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!viewCreated) {
            setupContent(savedInstanceState)
        }
        viewCreated = true

        this.view?.viewTreeObserver?.addOnGlobalLayoutListener(ExpandOnLayoutListener(this))

        // While a drag is moving, the sheet can't be cancelled; any other action makes it
        // cancellable again. Returning false leaves the event unconsumed.
        view.setOnTouchListener { _, event ->
            isCancelable = event.action != MotionEvent.ACTION_MOVE
            false
        }
    }

    override fun onDestroyView() {
        viewCreated = false
        dialog?.setOnCancelListener(null)
        dialog?.setOnDismissListener(null)
        super.onDestroyView()
        KeyboardUtils.hideKeyboard(this)
    }

    abstract fun setupContent(savedInstanceState: Bundle?)
}
