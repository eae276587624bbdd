/*
 * Binds one feedback record to item_feedback and fills a nested image list for the record's
 * pictures. The text fields show the category, content, submit time, reply time and reply text,
 * with times reformatted as "yyyy-MM-dd HH:mm". The reply block and the reply badge are shown only
 * when status equals 2. Each thumbnail opens PhotoPreviewActivity for that image when tapped.
 */
package com.brasaza.gaia.account.adapter

import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.Feedback
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.OwnershipType
import unnamed.StringUtils
import unnamed.DateUtils.convertDateFormat

class FeedbackAdapter : GaiaBaseQuickAdapter<Feedback, BaseViewHolder>(R.layout.item_feedback) {
    override fun convert(helper: BaseViewHolder, item: Feedback) {
        // Null content or reply falls back to an empty string, and the chain ends by toggling the
        // reply container.
        helper.setText(R.id.tv_type, item.typeName)
            .setText(R.id.tv_content, StringUtils.valueOrFallback(item.content, ""))
            .setText(R.id.tv_time, item.feedbackTime?.convertDateFormat(to = "yyyy-MM-dd HH:mm"))
            .setText(R.id.tv_reply_time, item.replyTime?.convertDateFormat(to = "yyyy-MM-dd HH:mm"))
            .setText(R.id.tv_reply_content, StringUtils.valueOrFallback(item.reply, ""))
            .getView<View>(R.id.cos_reply).visibility = if (item.status == 2) View.VISIBLE else View.GONE
        helper.getView<View>(R.id.iv_has_reply).visibility = if (item.status == 2) View.VISIBLE else View.GONE
        // An empty or null picture list only hides the list, and the adapter below is still built
        // and attached.
        helper.getView<View>(R.id.recycler_view_img).visibility = if (item.pictures.isNullOrEmpty()) View.GONE else View.VISIBLE

        // 设置图片
        helper.getView<RecyclerView>(R.id.recycler_view_img).run {
            // Converts 72dp to pixels for the current screen density, for example 216 px at
            // density 3.0.
            val ivHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 72f, mContext.resources.displayMetrics
            ).toInt()
            val imgAdapter = CommonImgAdapter(ivHeight)
            // Null and empty URLs are removed before mapping, so the "?: \"\"" only satisfies the
            // nullable type, and every image is tagged with the PUBLIC ownership label.
            imgAdapter.setNewData(item.pictures?.filterNot { it.isNullOrEmpty() }?.map { CommonImg(
                url = it ?: "", authType = OwnershipType.PUBLIC.label)})
            // The position indexes imgAdapter.data, which is the filtered list, so it matches the
            // tapped thumbnail.
            imgAdapter.setOnItemClickListener { _, _, position ->
                // 进入图片大图预览
                val model = imgAdapter.data[position] as CommonImg
                PhotoPreviewActivity.start(mContext, model)
            }
            // A new adapter is made on each bind, so a recycled row never keeps the previous
            // record's images or click handler.
            adapter = imgAdapter
        }
    }
}
