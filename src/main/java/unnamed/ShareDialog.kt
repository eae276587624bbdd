/*
 * Bottom sheet that reports the chosen share target to a callback set through setOnResult, then
 * dismisses. The buttons are bound once per view, guarded by initialized. Cancel dismisses without
 * calling the callback. onDestroyView drops the callback and resets the flag.
 */
package unnamed

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.brasaza.gaia.R

class ShareDialog : ArriveNoticeBottomSheet() {
    private var onResult: ((ShareTarget) -> Unit)? = null
    private var initialized = false

    override val layoutRes: Int
        get() = R.layout.fragment_share_bottom_dialog

    override fun setupContent(savedInstanceState: Bundle?) {
        if (initialized) return
        initialized = true
        bindShareButtons()
    }

    private fun bindShareButtons() {
        // Unlike the map dialog, these taps have no debounce. Each tap reports its target and then
        // dismisses.
        requireView().findViewById<LinearLayout>(R.id.tv_copy)
            .setOnClickListener {
                onResult?.invoke(ShareTarget.COPY)
                dismiss()
            }
        requireView().findViewById<LinearLayout>(R.id.tv_wx)
            .setOnClickListener {
                onResult?.invoke(ShareTarget.WX)
                dismiss()
            }
        requireView().findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener {
                dismiss()
            }
    }

    fun setOnResult(onResult: (ShareTarget) -> Unit): ShareDialog {
        this.onResult = onResult
        return this
    }

    /**
     * Because the callback is dropped here, call setOnResult again before showing this instance
     * again.
     */
    override fun onDestroyView() {
        onResult = null
        initialized = false
        super.onDestroyView()
    }

    fun showDialog(manager: FragmentManager) = show(manager, this::class.java.name)
}
