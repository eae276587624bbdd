/*
 * Shows maintenance remarks as a vertical timeline: each row gets operator, time and remark text,
 * plus connector lines and a ring whose state depends on the row's position. addData appends and
 * notifies only the affected rows. setNewData replaces the list only when given items. A lazily
 * inflated "no more" footer is added or removed around that.
 */
package com.brasaza.gaia.maintain.adapter

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.brasaza.gaia.R
import com.brasaza.gaia.maintain.model.MaintainRemarkModel

import unnamed.AppHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.DateUtils
import unnamed.ViewUtils

class MaintainRemarkAdapter :
        BaseQuickAdapter<MaintainRemarkModel, BaseViewHolder>(R.layout.view_item_rescue_commit) {
    // 无更多数据视图
    private val noMoreView: View by lazy { LayoutInflater.from(AppHelper.context).inflate(R.layout.view_no_more_commit, null) }

    override fun convert(helper: BaseViewHolder, model: MaintainRemarkModel?) {
        model?.also {
            helper.getView<TextView>(R.id.tv_commit_person).text = it.operatorName.toString()
            // If the ISO conversion yields null, the raw createTime is shown instead.
            helper.getView<TextView>(R.id.tv_commit_time)?.text = (it.createTime?.let { it1 -> DateUtils.isoToDisplayDateTime(it1) } ?: it.createTime).toString()
            helper.getView<TextView>(R.id.tv_detail_commit).text = it.remark
            // Example with three items at positions 1 to 3: position 1 has no top line and an
            // enabled ring, and position 3 has no bottom line.
            val position = helper.layoutPosition
            helper.getView<View>(R.id.view_line)?.apply { ViewUtils.setVisible(this, position > 1) }
            helper.getView<View>(R.id.view_line_bottom)?.apply { ViewUtils.setVisible(this, position != data.size) }
            helper.getView<View>(R.id.img_ring)?.isEnabled = position == 1
        }
    }

    override fun addData(newData: Collection<MaintainRemarkModel>) {
        mData.addAll(newData)
        // The previous last row is rebound so its bottom line updates, and the new rows are
        // inserted after it. Example: one header, three old and two new items changes row 3 and
        // inserts rows 4 and 5.
        notifyItemChanged((mData.size - newData.size) + headerLayoutCount - 1)
        notifyItemRangeInserted((mData.size - newData.size) + headerLayoutCount, newData.size)
    }


    override fun setNewData(data: MutableList<MaintainRemarkModel>?) {
        // A null or empty list only removes footers and returns, keeping the current rows.
        data?.takeIf { it.isNotEmpty() } ?: run {
            hideNoMoreView()
            return
        }
        super.setNewData(data)
        notifyDataSetChanged()
    }

    /**
     * 没有底部视图时显示没有更多
     */
    fun showNoMoreViewIfEmpty() {
        // 底部有视图，则不再显示
        if (footerLayoutCount > 0) {
            return
        }
        if (noMoreView.parent == null) {
            addFooterView(noMoreView)
        }
    }

    /**
     * Removes every footer, not only the no-more view.
     */
    private fun hideNoMoreView() {
        if (footerLayoutCount > 0) {
            removeAllFooterView()
        }
    }
}
