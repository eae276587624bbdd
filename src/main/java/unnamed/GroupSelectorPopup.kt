/*
 * Shows a dropdown list of organizations under an anchor view and reports the one the user picks.
 * setOrganizations prepares the list, which is kept in organizations and in one shared adapter,
 * and showPopup builds a new GuardedPopupWindow from a layout each time it is called.
 * GuardedPopupWindow turns an ordinary dismiss into a slide-up and fade-out, and really closes the
 * window only when that transition ends. applyListHeight caps the list at 65% of the screen, and a
 * search box appears once the list holds 20 or more entries.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Slide
import androidx.transition.Transition
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.Organization
import com.brasaza.gaia.rescue.adapter.RescueGroupAdapter

/**
 * 单店
 */
class GroupSelectorPopup(
    private val ctx: Context,
    private val marginTop: Int?,
) {

    /**
     * The adapter is created on first use and then reused by every showPopup call, so its data
     * outlives each window.
     */
    private val adapterLazy = lazy { RescueGroupAdapter() }
    private var popup: PopupWindow? = null
    private var selectedOrganization: Organization? = null
    private var onSelected: ((Organization, PopupWindow?) -> Unit)? = null
    private var onShowChanged: ((show: Boolean) -> Unit)? = null
    private var onDismissed: (() -> Unit)? = null
    private var orgId: Long? = null
    private var organizations: List<Organization>? = null

    companion object {
        /**
         * Keeps only the application context, which is later used just for resources and colors;
         * the layout itself is inflated from the anchor's context.
         */
        fun create(context: Context, marginTop: Int? = null): GroupSelectorPopup =
            GroupSelectorPopup(context.applicationContext, marginTop)
    }

    /**
     * Any entry already named with the fixed label is dropped, and a new one with that label is
     * put at index 0, so the list ends up with exactly one such entry, always first. A null list
     * stays null and is passed to the adapter as is.
     */
    fun setOrganizations(list: List<Organization>?, orgId: Long?): GroupSelectorPopup {
        this.orgId = orgId
        this.organizations = list
            ?.filter {
                it.orgName != "全部单店"
            }
            ?.toMutableList()
            ?.apply {
                val organization = Organization(orgName = "全部单店")
                add(0, organization)
            }
        adapter.setNewData(organizations)
        return this
    }

    fun setOnItemSelected(f: (Organization, PopupWindow?) -> Unit): GroupSelectorPopup {
        onSelected = f
        return this
    }

    fun showPopup(anchor: View) {

        // A new layout and window are made on every call. Only the adapter and the stored list
        // carry over between calls.
        val layout = LayoutInflater.from(anchor.context)
            .inflate(R.layout.popup_group_selector, null, false)

        val popupWindow = GuardedPopupWindow(layout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, true)
        // Play the closing animation first; the window is really dismissed when the transition ends
        popupWindow.setCanDismiss {
            layout.findViewById<View>(R.id.view_bg).animate()
                    .alpha(0f)
                    .start()
            TransitionUtils.beginDelayedTransition(layout as ViewGroup, Slide(Gravity.TOP).apply {
                addListener(object : Transition.TransitionListener {
                    override fun onTransitionEnd(transition: Transition) {
                        popupWindow.dismissNow()
                        // The `?: return` leaves the listener when no organization is stored, so
                        // the window is closed without calling onSelected.
                        onSelected?.invoke(selectedOrganization ?: return, popup)
                    }

                    override fun onTransitionStart(transition: Transition) {
                    }

                    override fun onTransitionCancel(transition: Transition) {
                    }

                    override fun onTransitionPause(transition: Transition) {
                    }

                    override fun onTransitionResume(transition: Transition) {
                    }
                })
            })
            // Hiding ll_content inside the delayed transition is the change that the Slide
            // animates.
            layout.findViewById<LinearLayout>(R.id.ll_content).setVisibility(View.GONE)
            onShowChanged?.invoke(false)
            true
        }
        popupWindow.isOutsideTouchable = true
        layout.singleClick {
            popupWindow.dismiss()
        }
        // Clears every callback once the window is really closed, so setOnItemSelected must be
        // called again before the next showPopup if a selection callback is wanted.
        popupWindow.setOnDismissListener {
            onSelected = null
            onShowChanged = null
            onDismissed = null
        }

        adapter.setNewData(organizations)
        layout.findViewById<RecyclerView>(R.id.rv_content).adapter = adapter

        layout.findViewById<TextView>(R.id.tv_all_shop).singleClick {
            onDismissed?.invoke()
            popupWindow.dismiss()
        }

        adapter.setOnItemClickListener { quickAdapter, _, position ->
            onSelected?.invoke(quickAdapter.data[position] as Organization, popup)
        }
        // The count includes the entry prepended by setOrganizations. For example, 19 loaded
        // organizations plus that entry make 20, which shows the search box.
        if (adapter.data.size >= 20) {
            layout.findViewById<FrameLayout>(R.id.layout_search_view).visibility = View.VISIBLE
            layout.findViewById<View>(R.id.view_search).apply {
                this.isFocusable = false
                val editText = findViewById<EditText>(R.id.edit_search)
                EditTextUtils.addTextChangedListener(editText) {
                    // The clear icon is shown only while the field holds non-blank text.
                    findViewById<ImageView>(R.id.img_search_close)?.isVisible = !editText.text.isBlank()
                }
                findViewById<ImageView>(R.id.img_search_close)
                        ?.setOnClickListener {
                            // Clearing the text restores the full list and measures the list
                            // height again, because the row count may have changed.
                            editText.setText(null)
                            adapter.setNewData(organizations)
                            applyListHeight(layout)
                        }
                findViewById<EditText>(R.id.edit_search)?.run {
                    hint = "搜索单店"
                    setText(null)
                    EditTextUtils.setKeyboardNullSearch(this) {
                        if (!editText.text.isBlank()) {
                            // This is a plain substring match against the trimmed query. Entries
                            // whose orgName is null never match.
                            adapter.setNewData(organizations?.filter { organization ->
                                organization.orgName?.contains(editText.text.trim().toString()) ?: false
                            })
                        } else {
                            adapter.setNewData(organizations)
                        }
                        applyListHeight(layout)
                        KeyboardUtils.hideKeyboardWithDelay(this, 1L)
                    }
                }
            }
        } else {
            layout.findViewById<FrameLayout>(R.id.layout_search_view).visibility = View.GONE
        }

        layout.findViewById<RecyclerView>(R.id.rv_content).run {
            this.addItemDecoration(
                    ListDividerDecoration(
                            size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, ctx.resources.displayMetrics).toInt(),
                            color = ContextCompat.getColor(ctx, R.color.alivc_common_line_gray_light),
                            paddingStart = ctx.resources.getDimensionPixelSize(R.dimen.alivc_common_margin_16),
                            paddingEnd = ctx.resources.getDimensionPixelSize(R.dimen.alivc_common_margin_16),
                            endOffsetCount = 1
                    )
            )
        }

        popup = popupWindow

        applyListHeight(layout)

        // The value 0 turns off the window's own animation, so the fade and slide on the views are
        // the only motion.
        popup?.animationStyle = 0
        // On API 24 only, the y offset is worked out from the anchor's position on screen. For
        // example, an anchor at y 200 with height 48 and a marginTop of 10 places the popup at y
        // 258.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            val location = IntArray(2)
            anchor.getLocationOnScreen(location)
            popup?.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, location[1] + anchor.height + (marginTop ?: 0))
        } else {
            popup?.showAsDropDown(anchor, 0, marginTop ?: 0)
        }

        // Posted so the entrance fade and slide start after the window has been attached and laid
        // out.
        layout.post {
            layout.findViewById<View>(R.id.view_bg).animate()
                    .alpha(1f)
                    .start()
            TransitionUtils.beginDelayedTransition(layout as ViewGroup, Slide(Gravity.TOP))
            layout.findViewById<LinearLayout>(R.id.ll_content).visibility = View.VISIBLE
        }

        // The callback is read only if it is still set; the dismiss listener clears it once a
        // window closes.
        onShowChanged?.invoke(true)
    }

    private fun applyListHeight(view: View) {
        // When AppHelper.context is null the display height counts as 0, which makes maxHeight 0.
        val appContext = AppHelper.context
        val displayHeight = if (appContext != null) {
            val defaultDisplay =
                (appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

            defaultDisplay.height
        } else {
            0
        }
        // maxHeight is a row count, not pixels: it is 65% of the display height divided by a 54dp
        // row. For example, with a height of 2000 px at density 3, rows are 162 px, and 1300 / 162
        // gives 8 rows.
        val maxHeight = (displayHeight * 0.65 / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54f, ctx.resources.displayMetrics).toInt()).toInt()
        // Continuing the example, 12 entries give a height of 8 × 162 = 1296 px, while 5 entries
        // give 5 × 162 = 810 px.
        if (adapter.data.size > maxHeight) {
            view.findViewById<RecyclerView>(R.id.rv_content).layoutParams.height = maxHeight * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54f, ctx.resources.displayMetrics).toInt()
        } else {
            view.findViewById<RecyclerView>(R.id.rv_content).layoutParams.height = adapter.data.size * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54f, ctx.resources.displayMetrics).toInt()
        }
    }

    private val adapter: RescueGroupAdapter
        get() = adapterLazy.value

    /**
     * A PopupWindow whose dismiss can be intercepted by a check, and whose update calls never
     * throw.
     */
    class GuardedPopupWindow(
            contentView: View,
            width: Int,
            height: Int,
            focusable: Boolean
    ) : PopupWindow(contentView, width, height, focusable) {

        private var canDismiss: (() -> Boolean)? = null

        fun setCanDismiss(block: () -> Boolean) {
            canDismiss = block
        }

        /**
         * super.dismiss runs only when no check is set or the check does not return true.
         */
        override fun dismiss() {
            if (canDismiss?.invoke() != true) {
                super.dismiss()
            }
        }

        /**
         * Skips the check, so the window is closed right away.
         */
        fun dismissNow() {
            super.dismiss()
        }

        /**
         * Each update overload first calls MainDispatcher.beforeUpdate. It then runs the platform
         * update and catches and drops any exception.
         */
        override fun update() {
            MainDispatcher.beforeUpdate()
            runCatching { super.update() }.exceptionOrNull()
        }

        override fun update(width: Int, height: Int) {
            MainDispatcher.beforeUpdate()
            runCatching { super.update(width, height) }.exceptionOrNull()
        }

        override fun update(anchor: View?, width: Int, height: Int) {
            MainDispatcher.beforeUpdate()
            runCatching { super.update(anchor, width, height) }.exceptionOrNull()
        }

        override fun update(x: Int, y: Int, width: Int, height: Int) {
            MainDispatcher.beforeUpdate()
            runCatching { super.update(x, y, width, height) }.exceptionOrNull()
        }

        override fun update(anchor: View?, xoff: Int, yoff: Int, width: Int, height: Int) {
            MainDispatcher.beforeUpdate()
            runCatching { super.update(anchor, xoff, yoff, width, height) }.exceptionOrNull()
        }

        override fun update(x: Int, y: Int, width: Int, height: Int, force: Boolean) {
            MainDispatcher.beforeUpdate()
            runCatching { super.update(x, y, width, height, force) }.exceptionOrNull()
        }
    }
}
