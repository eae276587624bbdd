/*
 * Shows each InsuranceCompany's full name together with a check mark that reflects its checked
 * flag. The adapter only displays that flag; it never changes it.
 */
package com.brasaza.gaia.rescue.adapter

import android.view.View
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.rescue.model.InsuranceCompany
import com.chad.library.adapter.base.BaseViewHolder

class RescueSelectInsuranceCompanyAdapter :
    GaiaBaseQuickAdapter<InsuranceCompany, BaseViewHolder>(R.layout.item_select_insurance_company) {
    override fun convert(helper: BaseViewHolder, company: InsuranceCompany?) {
        // A null company leaves the recycled row as it was.
        company?.let {
            helper.getView<TextView>(R.id.tv_insurance_company_name).text = it.fullName
            // INVISIBLE rather than GONE keeps the check mark's space in the layout when it is
            // unchecked.
            helper.getView<View>(R.id.img_checked).visibility = if (it.checked) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
    }
}
