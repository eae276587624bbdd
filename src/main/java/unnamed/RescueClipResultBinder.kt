/*
 * Fills a merged-clue layout inside the given view from a RescueClipAnalysisResult. It shows the
 * contact name, a phone number that opens the dialer when tapped, the occurrence time, the
 * accident address, and either the insurer or the plate number. Each child view is looked up by id
 * on every call. Most missing values show "--".
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.model.RescueClipAnalysisResult
import com.brasaza.gaia.rescue_input.view.RescueMergeItemView
import unnamed.DateUtils.toDateTimeText

class RescueClipResultBinder(private val view: View) {

    /**
     * 绑定合并后的线索信息
     */
    @SuppressLint("CutPasteId")
    fun bindResult(aiClipModel: RescueClipAnalysisResult?) {
        // A null result returns early and changes no field, so whatever the views already show
        // stays on screen.
        if (aiClipModel == null) return
        // 客户姓名
        view.findViewById<TextView>(R.id.tv_client_name).let {
            it.text = aiClipModel.contactPerson ?: "--"
        }
        // 客户电话
        view.findViewById<TextView>(R.id.tv_client_phone).let {
            val contactPhone = aiClipModel.contactPhone
            if (contactPhone.isNullOrEmpty()) {
                it.text = "--"
            } else {
                val content = SpannableStringBuilder()
                content.append(contactPhone)
                // The span runs from 0 to the number's length, so the whole number is tappable.
                // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either
                // edge.
                content.setSpan(
                    ClickableLinkSpan(callback = {
                        view.context?.let { ctx ->
                            try {
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$contactPhone"))
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the
                                // view's context is not an Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    }),
                    0,
                    contactPhone.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // LinkMovementMethod is what passes taps on the TextView to spans in its text.
                // Without it, the span set above would never fire.
                it.movementMethod = LinkMovementMethod.getInstance()
                it.text = content
            }
        }
        // 出险时间
        view.findViewById<RescueMergeItemView>(R.id.item_occur_time).let {
            // A present time is formatted by toDateTimeText. A null time is passed on as null, not
            // as "--".
            it.setContent(aiClipModel.occurTime?.run { toDateTimeText() })
        }
        // 出险地址
        view.findViewById<RescueMergeItemView>(R.id.item_collision_address).let {
            it.setContent(aiClipModel.accidentAddress ?: "--")
        }
        // 车牌号码/保险公司
        view.findViewById<RescueMergeItemView>(R.id.item_plate_code_or_insurance).let {
            // The title and the content switch together. When source equals the insurance-company
            // key, the row shows the insurer. Any other source, including null, shows the plate
            // number.
            if (aiClipModel.source == ClaimParty.INSURANCE_COMPANY.key) {
                it.setTitle("保险公司")
                it.setContent(aiClipModel.insuranceCompany ?: "--")
            } else {
                it.setTitle("车牌号码")
                it.setContent(aiClipModel.plateNumber ?: "--")
            }
        }
    }

}
