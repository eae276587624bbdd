/*
 * Binds a person search result into a list row, coloring the search keyword wherever it appears in
 * the name and in the phone number. convert reads searchKey from the item itself, so each row
 * carries its own keyword. When the keyword or the field is empty, that field is shown without
 * spans. Every colored span comes from highlightKeyword, which convert calls once for each field
 * it highlights.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.search_info.model.SearchPersonListModel
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.StringUtils.dashIfBlank
import java.util.regex.Pattern

class SearchPersonListAdapter : GaiaBaseQuickAdapter<SearchPersonListModel, BaseViewHolder>(R.layout.view_search_person_list_item) {

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: SearchPersonListModel?) {
        // A null item returns before any view is touched, so a recycled row keeps whatever it
        // showed last.
        if (item == null) return

        val keyword = item.searchKey
        val nameText = item.name
        val tvUserName = helper.getView<TextView>(R.id.tv_user_name)
        if (!keyword.isNullOrEmpty() && !nameText.isNullOrEmpty()) {
            tvUserName?.text = highlightKeyword(keyword, nameText.dashIfBlank())
        } else {
            tvUserName?.text = nameText?.dashIfBlank()
        }

        val phoneText = item.registerPhone
        val tvMobilePhone = helper.getView<TextView>(R.id.tv_mobile_phone)
        if (!keyword.isNullOrEmpty() && !phoneText.isNullOrEmpty()) {
            // Only the appended phone part carries color spans; the label prefix stays plain.
            val sb = SpannableStringBuilder("联系电话：")
            sb.append(SpannableString(highlightKeyword(keyword, phoneText.dashIfBlank())))
            tvMobilePhone?.text = sb
        } else {
            tvMobilePhone?.text = "联系电话：" + phoneText.dashIfBlank()
        }
        val view = helper.getView<TextView>(R.id.tv_source)
        view?.text = "客户来源：${item.source.dashIfBlank()}"

        val viewRegisterKliCen = helper.getView<TextView>(R.id.tv_register_kli_cen)
        viewRegisterKliCen?.text = ("注册凯励程：" + item.registerKlcText)

    }

    // Colors every occurrence of the keyword inside the text
    private fun highlightKeyword(keyword: String, text: String): SpannableStringBuilder {
        val span = SpannableStringBuilder(text)
        // Pattern.quote makes characters such as + or . match literally. The trailing + merges
        // back-to-back repeats into one span: keyword "13" in "131399" gives a single span from 0
        // to 4.
        val regex = "(${Pattern.quote(keyword)})+"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            span.setSpan(
                ForegroundColorSpan(mContext.getColor(R.color.primary_c1)),
                matcher.start(),
                matcher.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return span
    }
}
