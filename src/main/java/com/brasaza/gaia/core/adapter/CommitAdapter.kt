/*
 * Binds ClueRemark comment rows with connector lines and a ring mark. A null or empty list becomes
 * one isEmptyData placeholder and clears the footer. The position checks match data rows when one
 * header comes first: the first row is then at position 1 and the last at data.size. addData
 * redraws the old last row so its bottom line updates. updateNoMoreView adds a "no more" footer
 * once real rows exist.
 */
package com.brasaza.gaia.core.adapter

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.core.model.ClueRemark
import unnamed.AppHelper
import unnamed.DateUtils
import unnamed.StringUtils.trimStartEndAndEnter
import unnamed.setVisible

/**
 * 功能： 评论
 */
class CommitAdapter :
    BaseQuickAdapter<ClueRemark, BaseViewHolder>(R.layout.view_item_rescue_commit) {

    /**
     * Inflated with no parent, so parent stays null until the view is added as a footer.
     * updateNoMoreView relies on that to avoid adding it twice.
     */
    private val noMoreCommitView: View by lazy {
        LayoutInflater.from(AppHelper.context).inflate(R.layout.view_no_more_commit, null)
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, remark: ClueRemark?) {

        val txtEmpty = helper.getView<View>(R.id.empty_view)
        txtEmpty.visibility = if (remark?.isEmptyData == true) View.VISIBLE else View.GONE

        // Layout params are set on every bind because a recycled holder can move between the
        // placeholder and real rows. -1 and -2 mean match-parent width and wrap-content height.
        if (remark?.isEmptyData == true) {
            helper.itemView.layoutParams = ViewGroup.LayoutParams(0, 0)
        } else {
            helper.itemView.layoutParams = ViewGroup.LayoutParams(-1, -2)
        }

        val position = helper.layoutPosition
        Log.d(TAG, "position: $position")

        //第一行上面的线
        helper.getView<View>(R.id.view_line)?.let {
            // Position 0 and position 1 have no top line. With one header, the first comment
            // therefore starts without a connector above it.
            it.setVisible(position > 1)
        }

        //最后一行下面的线
        helper.getView<View>(R.id.view_line_bottom)?.let {
            // With one header and 5 items, position 5 is the last row and hides its bottom line,
            // and positions 1 to 4 keep it.
            it.setVisible(position != data.size)
        }
        helper.getView<View>(R.id.img_ring)?.let {
            // Only the row at position 1 has an enabled ring. Every other row's ring is disabled.
            it.isEnabled = position == 1
        }

        helper.getView<TextView>(R.id.tv_commit_person)?.let {
            it.text = remark?.operatorName.toString()
        }

        helper.getView<TextView>(R.id.tv_commit_time)?.let {
            val commitTime = remark?.createTime?.let { DateUtils.isoToDisplayDateTime(it) }
            // Shows the formatted time. If formatting returns null, it falls back to the raw
            // createTime text.
            it.text =
                if (remark?.createTime != null && commitTime != null) commitTime else remark?.createTime.toString()
        }

        helper.getView<TextView>(R.id.tv_detail_commit)?.let {
            // A null remark shows empty text. Otherwise the leading and trailing whitespace and
            // line breaks are trimmed.
            it.text = remark?.remark?.trimStartEndAndEnter() ?: ""
        }
    }


    /**
     * Refreshes the row before the appended range so the previous last row redraws its bottom
     * line, and inserts the new rows after it. For example, with 5 items, 3 added and one header:
     * row 8 - 3 + 1 - 1 = 5 changes and rows 6 to 8 are inserted.
     */
    override fun addData(newData: Collection<ClueRemark>) {
        mData.addAll(newData)
        notifyItemChanged(mData.size - newData.size + headerLayoutCount - 1)
        notifyItemRangeInserted(mData.size - newData.size + headerLayoutCount, newData.size)
    }

    override fun setNewData(list: MutableList<ClueRemark>?) {
        if (list.isNullOrEmpty()) {
            val emptyList =
                listOf(
                    ClueRemark(
                        isEmptyData = true
                    )
                )
            super.setNewData(emptyList)
            // With only the placeholder shown, any "no more" footer is removed. updateNoMoreView
            // can add it back after real data arrives.
            clearFooter()
        } else {
            super.setNewData(list)
            notifyDataSetChanged()
        }
    }

    /**
     * 更新"没有更多评论"显示状态
     */
    fun updateNoMoreView() {
        // Only acts when at least one row is not the placeholder and no footer exists yet. The
        // parent check also skips the view if it is already attached elsewhere.
        if (data.any { !it.isEmptyData } && footerLayoutCount <= 0) {
            if (noMoreCommitView.parent == null) {
                addFooterView(noMoreCommitView)
            }
        }
    }

    private fun clearFooter() {
        if (footerLayoutCount > 0) {
            removeAllFooterView()
        }
    }

}
