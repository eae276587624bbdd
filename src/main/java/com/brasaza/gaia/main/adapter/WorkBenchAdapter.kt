/*
 * Renders workbench menu groups, each row showing a title and a nested list of that group's
 * visible children. Every bind builds a fresh ChildrenAdapter. A click on a child passes that
 * child model to the outer onItemClick, so callers only set onItemClick on the outer adapter. Each
 * child shows its title, an icon looked up by its name, and a badge for a numeric tips count.
 */
package com.brasaza.gaia.main.adapter

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.main.model.MenuModel
import unnamed.SubsidyIconMapper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.setVisible

/**
 * <pre>
 * desc   : 工作台 Adapter
 * </pre>
 */
class WorkBenchAdapter : GaiaBaseQuickAdapter<MenuModel, BaseViewHolder>(R.layout.item_work_bench_group) {

    /**
     * Read at click time, so replacing it also affects rows that are already bound.
     */
    var onItemClick: (MenuModel) -> Unit = { }

    override fun convert(helper: BaseViewHolder, menuModel: MenuModel?) {
        helper.setText(R.id.tv_title, menuModel?.title ?: "")
        val recyclerView = helper.getView<RecyclerView>(R.id.view_part_listview)
        val adapter = ChildrenAdapter()
        // Keeps only children whose visible is exactly true, so a null visible hides the child; a
        // null children list gives null data.
        adapter.setNewData(menuModel?.children?.filter { it.visible == true })
        // position indexes the filtered list, so the model handed out is the visible child that
        // was tapped.
        adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
            onItemClick.invoke(adapter.data[position])
        })
        recyclerView.adapter = adapter
    }

    class ChildrenAdapter :
        GaiaBaseQuickAdapter<MenuModel, BaseViewHolder>(R.layout.view_work_beanch_menu_item) {
        override fun convert(helper: BaseViewHolder, menuModel: MenuModel?) {
            helper.setText(R.id.tv_desc, menuModel?.title ?: "")
            helper.getView<ImageView>(R.id.img_item)
                .setImageResource(SubsidyIconMapper.getSubsidyIcon(menuModel?.name) ?: 0)
            val tipsStr = menuModel?.tips
            if (tipsStr.isNullOrBlank()) {
                helper.getView<TextView>(R.id.tv_tips)?.setVisible(false)
            } else {
                // Only all-digit text shows a badge, so text such as "-3" or "2.5" hides it.
                if (TextUtils.isDigitsOnly(tipsStr)) {
                    val tips = tipsStr.toInt()
                    // Zero hides the badge; counts above 99 show "99+", e.g. 150 shows "99+" while
                    // 7 shows "7".
                    if (tips > 0) {
                        helper.getView<TextView>(R.id.tv_tips)?.setVisible(true)
                        //超过 99 处理
                        helper.getView<TextView>(R.id.tv_tips)?.text = if (tips > 99) "99+" else tips.toString()
                    } else {
                        helper.getView<TextView>(R.id.tv_tips)?.setVisible(false)
                    }
                } else {
                    helper.getView<TextView>(R.id.tv_tips)?.setVisible(false)
                }
            }
        }

    }

}
