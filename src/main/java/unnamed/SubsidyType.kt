/*
 * Lists the subsidy kinds. Each maps to a server key, a Chinese display label and a confirm icon,
 * and two companion arrays give display orders.
 */
package unnamed

import androidx.annotation.DrawableRes
import com.brasaza.gaia.R

enum class SubsidyType {
    LOGIN,
    REPAIR,
    COUPON,
    STEP,
    CCWY, // 车窗无忧
    GCWY, // 剐蹭补贴
    ZJWY,  // 折价无忧
    SXX // 随心修
    ;

    companion object {
        /**
         * Leaves out LOGIN and lists the types in a different order from their declaration, with
         * COUPON first.
         */
        val allTypes = arrayOf(
            COUPON,
            STEP,
            REPAIR,
            CCWY,
            GCWY,
            ZJWY,
            SXX,
        )

        /**
         * Holds the same entries as allTypes minus COUPON.
         */
        val subTypes = arrayOf(
            STEP,
            REPAIR,
            CCWY,
            GCWY,
            ZJWY,
            SXX,
        )
    }

    val key
        get() = when (this) {
            LOGIN -> "LOGIN"
            COUPON -> "COUPON"
            // A key may differ from its constant name: STEP sends "TRAVEL_SUBSIDY" and REPAIR
            // sends "WXWY".
            STEP -> "TRAVEL_SUBSIDY"
            REPAIR -> "WXWY"
            CCWY -> "CCWY"
            GCWY -> "GCWY"
            ZJWY  -> "ZJWY"
            SXX -> "SXX"
        }

    val label
        get() = when (this) {
            LOGIN -> "登录"
            COUPON -> "优惠券"
            STEP -> "代步补贴"
            REPAIR -> "维修无忧"
            CCWY -> "车窗无忧"
            GCWY -> "剐蹭补贴"
            ZJWY  -> "折价无忧"
            SXX -> "随心修"
        }

    @DrawableRes
    fun getIconRes(): Int? {
        return when (this) {
            LOGIN -> 0
            COUPON -> 0
            STEP -> R.mipmap.ic_step_subsidy_confirm
            REPAIR -> R.mipmap.ic_repair_confirm
            CCWY -> R.mipmap.ic_window_confirm
            GCWY -> R.mipmap.ic_scratch_confirm
            ZJWY  -> R.mipmap.ic_discount_confirm
            SXX -> R.mipmap.ic_all_fix_confirm
        }
    }
}
