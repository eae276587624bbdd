/*
 * Maps a type code string to its mipmap icon resource id, returning null when the code is null or
 * matches none of the listed codes.
 */
package unnamed

import com.brasaza.gaia.R

/**
 * 类型编码对应的图标资源，未知编码返回 null
 */
object SubsidyIconMapper {
    fun getSubsidyIcon(code: String?): Int? {
        // Matching is exact and case-sensitive. For example, "windowSubsidy" starts lowercase
        // unlike the other codes, so "WindowSubsidy" falls through to null. Each listed code maps
        // to its own distinct icon.
        val iconReseId = when (code) {
            "SubsidySchedule" -> R.mipmap.ic_step_subsidy
            "DiscountSubsidy" -> R.mipmap.ic_discount_subsidy
            "ManualImport" -> R.mipmap.ic_manual_import
            "ConfirmSms" -> R.mipmap.ic_rescue_confirm_sms
            "AccidentVehicleFollow" -> R.mipmap.ic_accident_follow
            "windowSubsidy" -> R.mipmap.ic_window_subsidy
            "CouponVerificate" -> R.mipmap.ic_verify_coupon
            "CustomerImport" -> R.mipmap.ic_customer_import
            "RepairSubsidy" -> R.mipmap.ic_repair_subsidy
            "ArriveRemind" -> R.mipmap.ic_arrive_notice
            "MaintainRemind" -> R.mipmap.ic_maintain_notice2
            "FixSubsidy" -> R.mipmap.ic_fix_subsidy
            "AppointmentOrder" -> R.mipmap.ic_appoint_order
            "AppointmentSchedule" -> R.mipmap.ic_appoint_schedule
            "CollisionProcess" -> R.mipmap.ic_crash
            "CollisionOmission" -> R.mipmap.ic_collsion_omission
            "ScratchSubsidy" -> R.mipmap.ic_scratch_subsidy
            else -> null
        }
        return iconReseId
    }

}
