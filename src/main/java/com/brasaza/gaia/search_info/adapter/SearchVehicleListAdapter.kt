/*
 * Binds each vehicle search result into one list row, tinting the parts of the VIN and plate
 * number that match the search keyword and writing the other fields after fixed Chinese labels.
 * convert fills the row's text views from the model, and highlightMatches builds the coloured
 * text. highlightMatches reads mContext for the colour, so it can only run while a row is being
 * bound.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.search_info.model.SearchVehicleListModel
import java.util.regex.Pattern
import unnamed.StringUtils.dashIfBlank

class SearchVehicleListAdapter :
    GaiaBaseQuickAdapter<SearchVehicleListModel, BaseViewHolder>(R.layout.view_search_vehicle_list_item) {
    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, model: SearchVehicleListModel?) {
        // A null model skips binding, so the row keeps whatever it showed before.
        if (model == null) return
        //车架号
     if (! (model.searchKey.isNullOrEmpty() || model.vin.isNullOrEmpty())) {
         // Highlighting runs only when both the keyword and the VIN are non-empty; otherwise the
         // plain VIN, or a dash, is shown.
         val str=highlightMatches(model.searchKey.toString(),  model.vin.dashIfBlank())
         helper.getView<TextView>(R.id.tv_info)?.text = str
        }else{
         helper.getView<TextView>(R.id.tv_info)?.text = model.vin?.dashIfBlank()
     }

        if (! (model.searchKey.isNullOrEmpty() || model.vin.isNullOrEmpty())) {
            // The label is added as plain text and the highlighted plate is appended after it, so
            // only plate characters can be tinted.
            val finalText = SpannableStringBuilder("车牌号码：")
            val matchString=highlightMatches(model.searchKey.toString(),  model.plateNumber.dashIfBlank())
            finalText.append(SpannableString.valueOf(matchString))
            helper.getView<TextView>(R.id.tv_plate)?.text = finalText
        }else{
            helper.getView<TextView>(R.id.tv_plate)?.text ="车牌号码："+ model.plateNumber.dashIfBlank()
        }
        helper.getView<TextView>(R.id.tv_vehicle_type)?.text ="车型："+ model.getVehicleTypeStr().trim().dashIfBlank()
        helper.getView<TextView>(R.id.tv_source)?.text ="车辆来源："+ model.source.dashIfBlank()
        // trim removes the separating space at the ends when one of the two parts is empty, before
        // the dash fallback is checked.
        helper.getView<TextView>(R.id.tv_vehicle_user)?.text = "客户："+"${model.customerName + " " + (model.customerPhone)}".trim().dashIfBlank()
    }


    /**
     * Pattern.quote makes the keyword match literally, so characters like '.' or '+' in user input
     * match only themselves. The trailing '+' merges repeats that touch each other into one span:
     * keyword "AB" in "XABABY" gives a single span from 1 to 5. Each match gets its own
     * ForegroundColorSpan, because attaching the same span object again would move it instead of
     * adding a second one.
     */
    private fun highlightMatches(keyword: String, text: String): SpannableStringBuilder {
        val regex = "(${Pattern.quote(keyword)})+"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(text)
        val spannable = SpannableStringBuilder(text)
        while (matcher.find()) {
            spannable.setSpan(
                ForegroundColorSpan(mContext.getColor(R.color.primary_c1)),
                matcher.start(),
                matcher.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }
}
