/*
 * Gives each task status a label, an API status code and a tag color, turns API codes back into
 * statuses, and keeps fixed lists of statuses and labels.
 */
package unnamed

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R

/**
 * 任务状态枚举
 * label：中文名称
 * code：接口中的状态码
 * color：标签颜色
 */
enum class TaskStatus {
    TO_APPLY, TO_AUDIT, REJECT, TO_SETTLE, SETTLED;

    fun label(): String {
        return when (this) {
            TO_APPLY -> "待申请"
            TO_AUDIT -> "待审核"
            REJECT -> "已驳回"
            TO_SETTLE -> "待结算"
            SETTLED -> "已结算"
        }
    }

    fun code(): String {
        return when (this) {
            TO_APPLY -> "TO_APPLY"
            // Code and constant name differ: fromCode("BIZ_TO_AUDIT") returns TO_AUDIT, but
            // fromCode("TO_AUDIT") returns null.
            TO_AUDIT -> "BIZ_TO_AUDIT"
            REJECT -> "REJECT"
            TO_SETTLE -> "TO_SETTLE"
            SETTLED -> "SETTLED"
        }
    }

    fun color(): Int {
        // If AppHelper.context is null, all statuses share one fixed color; otherwise each reads a
        // color resource, TO_APPLY and TO_SETTLE the same one.
        return if (AppHelper.context == null) {
            Color.parseColor("#3A3E45")
        } else when (this) {
            TO_APPLY -> ContextCompat.getColor(AppHelper.context!!, R.color.green)
            TO_AUDIT -> ContextCompat.getColor(AppHelper.context!!, R.color.orange_3)
            REJECT -> ContextCompat.getColor(AppHelper.context!!, R.color.red_2)
            TO_SETTLE -> ContextCompat.getColor(AppHelper.context!!, R.color.green)
            SETTLED -> ContextCompat.getColor(AppHelper.context!!, R.color.primary_c1)
        }
    }

    companion object {
        /**
         * REJECT is not listed, so allStatuses returns four statuses and allLabels four labels in
         * the same order.
         */
        private val statuses = arrayOf(TO_APPLY, TO_AUDIT, TO_SETTLE, SETTLED)
        fun allStatuses() = statuses
        private val labels = statuses.map { it.label() }
        fun allLabels() = labels
        /**
         * Compares the whole string exactly; null or any other value yields null.
         */
        fun fromCode(code: String?): TaskStatus? = when (code) {
            TO_APPLY.code() -> TO_APPLY
            TO_AUDIT.code() -> TO_AUDIT
            REJECT.code() -> REJECT
            TO_SETTLE.code() -> TO_SETTLE
            SETTLED.code() -> SETTLED
            else -> null
        }
    }
}
