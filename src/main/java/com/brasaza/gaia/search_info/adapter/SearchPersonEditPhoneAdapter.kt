/*
 * Binds editable phone-number rows and reports each text change to the listener, together with
 * that row's layout position. Taps on the add and delete icons are registered as child clicks with
 * the base adapter. Each row shows exactly one of the two icons, chosen from totalCount, maxCount
 * and whether it is the last row.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.text.InputType
import android.view.View
import android.widget.TextView

import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.search_info.model.SearchPersonEditPhone

import com.chad.library.adapter.base.BaseViewHolder
import unnamed.EditTextUtils.addTextChangedListener

/* 手机号适配器 */
class SearchPersonEditPhoneAdapter :
    GaiaBaseQuickAdapter<SearchPersonEditPhone, BaseViewHolder>(R.layout.view_search_person_edit_phone_item) {

    private var listener: ((position: Int, input: String) -> Unit)? = null

    fun setListener(listener: ((position: Int, input: String) -> Unit)?) {
        this.listener = listener
    }

    /**
     * Returns the current listener. The text callback looks it up through this method on every
     * change, so a listener set after binding is still called.
     */
    fun showNoMoreView(): ((position: Int, input: String) -> Unit)? {
        return listener
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: SearchPersonEditPhone?) {
        item ?: return
        helper.getView<TextView>(R.id.edit_search_input_phone)?.inputType = InputType.TYPE_CLASS_NUMBER
        // The input is forced to numeric before the phone is shown.
        helper.getView<TextView>(R.id.edit_search_input_phone)?.text = item.phone
        // 输入变化时，回调当前位置和输入内容
        helper.getView<TextView>(R.id.edit_search_input_phone)?.addTextChangedListener { text ->
            showNoMoreView()?.invoke(helper.layoutPosition, text)
        }

        when {
            // A lone row shows add. The last row also shows add while totalCount is below
            // maxCount. Every other row, including a last row at maxCount, shows delete.
            item.totalCount == 1 -> setActionIconsVisible(helper, true)
            item.isLast && item.totalCount < item.maxCount -> setActionIconsVisible(helper, true)
            else -> setActionIconsVisible(helper, false)
        }
        helper.addOnClickListener(R.id.tv_icon_add)
        helper.addOnClickListener(R.id.tv_icon_delete)
    }

    private fun setActionIconsVisible(helper: BaseViewHolder, visible: Boolean) {
        // The add and delete icons have opposite visibility: visible=true shows add and hides
        // delete.
        helper.getView<View>(R.id.tv_icon_add).visibility = if (visible) View.VISIBLE else View.GONE
        helper.getView<View>(R.id.tv_icon_delete).visibility = if (visible) View.GONE else View.VISIBLE
    }

}
