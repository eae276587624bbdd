package com.brasaza.gaia.main.adapter

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.main.model.MenuModel
import unnamed.SubsidyIconMapper
import unnamed.apd
import unnamed.ape
import unnamed.setVisible

/**
 * <pre>
 * desc   : 工作台 Adapter
 * </pre>
 */
class WorkBenchAdapter : GaiaBaseQuickAdapter<MenuModel, ape>(R.layout.item_work_bench_group) {

    var onItemClick: (MenuModel) -> Unit = { }

    override fun a(helper: ape, menuModel: MenuModel?) {
        helper.a(R.id.tv_title, menuModel?.title ?: "")
        val recyclerView = helper.a<RecyclerView>(R.id.view_part_listview)
        val adapter = ChildrenAdapter()
        adapter.a(menuModel?.children?.filter { it.visible == true })
        adapter.a(apd.b { _, _, position ->
            onItemClick.invoke(adapter.i()[position])
        })
        recyclerView.adapter = adapter
    }

    class ChildrenAdapter :
        GaiaBaseQuickAdapter<MenuModel, ape>(R.layout.view_work_beanch_menu_item) {
        override fun a(helper: ape, menuModel: MenuModel?) {
            helper.a(R.id.tv_desc, menuModel?.title ?: "")
            helper.a<ImageView>(R.id.img_item)
                .setImageResource(SubsidyIconMapper.getSubsidyIcon(menuModel?.name) ?: 0)
            val tipsStr = menuModel?.tips
            if (tipsStr.isNullOrBlank()) {
                helper.a<TextView>(R.id.tv_tips)?.setVisible(false)
            } else {
                if (TextUtils.isDigitsOnly(tipsStr)) {
                    val tips = tipsStr.toInt()
                    if (tips > 0) {
                        helper.a<TextView>(R.id.tv_tips)?.setVisible(true)
                        //超过 99 处理
                        helper.a<TextView>(R.id.tv_tips)?.text = if (tips > 99) "99+" else tips.toString()
                    } else {
                        helper.a<TextView>(R.id.tv_tips)?.setVisible(false)
                    }
                } else {
                    helper.a<TextView>(R.id.tv_tips)?.setVisible(false)
                }
            }
        }

    }

}
