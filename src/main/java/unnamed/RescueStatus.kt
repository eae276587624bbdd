/*
 * Lists rescue statuses and gives each one a server name, a Chinese label and a display color.
 * fromApiName reverses getApiName and returns null for null or unknown names. visibleStatuses and
 * visibleLabels list every status except REJECT, in the same order.
 */
package unnamed

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R

enum class RescueStatus {

    /**
     * 待申请
     */
    TO_APPLY,

    /**
     * 待审核
     */
    TO_AUDIT,

    /**
     * 已驳回
     */
    REJECT,

    /**
     * 待结算
     */
    TO_SETTLE,

    /**
     * 已结算
     */
    SETTLED;

    fun getApiName() = when (this) {
        TO_APPLY -> "TO_APPLY"
        // TO_AUDIT is the only status whose server name differs from its enum name.
        TO_AUDIT -> "BIZ_TO_AUDIT"
        REJECT -> "REJECT"
        TO_SETTLE -> "TO_SETTLE"
        SETTLED -> "SETTLED"
    }

    fun getLabel(): String = when (this) {
        TO_APPLY -> "待申请"
        TO_AUDIT -> "待审核"
        REJECT -> "已驳回"
        TO_SETTLE -> "待结算"
        SETTLED -> "已结算"
    }

    fun getColor(): Int {
        // 没有可用的 Context 时使用默认颜色
        if (AppHelper.context == null) return Color.parseColor("#3A3E45")
        val ctx = AppHelper.context!!
        return when (this) {
            TO_APPLY -> ContextCompat.getColor(ctx, R.color.green)
            TO_AUDIT -> ContextCompat.getColor(ctx, R.color.orange_3)
            REJECT -> ContextCompat.getColor(ctx, R.color.red_2)
            // TO_SETTLE uses the same green as TO_APPLY.
            TO_SETTLE -> ContextCompat.getColor(ctx, R.color.green)
            SETTLED -> ContextCompat.getColor(ctx, R.color.primary_c1)
        }
    }

    companion object {

        val visibleStatuses = arrayOf(TO_APPLY, TO_AUDIT, TO_SETTLE, SETTLED)

        /**
         * This is built once, when the companion object is first used, so each label stays at the
         * same index as its status in visibleStatuses.
         */
        val visibleLabels = visibleStatuses.map { it.getLabel() }

        /**
         * For example, "BIZ_TO_AUDIT" maps to TO_AUDIT, while the enum name "TO_AUDIT" maps to
         * null.
         */
        fun fromApiName(apiName: String?): RescueStatus? = when (apiName) {
            TO_APPLY.getApiName() -> TO_APPLY
            TO_AUDIT.getApiName() -> TO_AUDIT
            REJECT.getApiName() -> REJECT
            TO_SETTLE.getApiName() -> TO_SETTLE
            SETTLED.getApiName() -> SETTLED
            else -> null
        }
    }

}
