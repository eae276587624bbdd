/*
 * Maps each clue status to a server code string, a display label and a color, and maps a code back
 * to its status through fromCode. The companion holds a fixed subset without REJECT for lists,
 * plus that subset's labels built once when the class loads, so getLabels()[i] is always the label
 * of getStatuses()[i].
 */
package unnamed

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R

enum class ClueStatus {
    TO_APPLY,   // 待申请
    TO_AUDIT,   // 待审核
    REJECT,     // 已驳回
    TO_SETTLE,  // 待结算
    SETTLED;    // 已结算

    fun getCode(): String {
        return when (this) {
            TO_APPLY -> "TO_APPLY"
            // This code differs from the constant's name, so server codes must be parsed with
            // fromCode rather than valueOf.
            TO_AUDIT -> "BIZ_TO_AUDIT"
            REJECT -> "REJECT"
            TO_SETTLE -> "TO_SETTLE"
            SETTLED -> "SETTLED"
        }
    }

    fun getLabel(): String {
        return when (this) {
            TO_APPLY -> "待申请"
            TO_AUDIT -> "待审核"
            REJECT -> "已驳回"
            TO_SETTLE -> "待结算"
            SETTLED -> "已结算"
        }
    }

    fun getColor(): Int {
        // When AppHelper.context is null, every status gets the same fixed parsed color instead of
        // its resource color.
        val context = AppHelper.context ?: return Color.parseColor("#3A3E45")
        return when (this) {
            TO_APPLY -> ContextCompat.getColor(context, R.color.green)
            TO_AUDIT -> ContextCompat.getColor(context, R.color.orange_3)
            REJECT -> ContextCompat.getColor(context, R.color.red_2)
            TO_SETTLE -> ContextCompat.getColor(context, R.color.green)
            SETTLED -> ContextCompat.getColor(context, R.color.primary_c1)
        }
    }

    companion object {
        // 列表使用的状态，不含 REJECT
        private val listStatuses = arrayOf(TO_APPLY, TO_AUDIT, TO_SETTLE, SETTLED)

        /**
         * Built once from listStatuses, so the order is TO_APPLY, TO_AUDIT, TO_SETTLE, SETTLED.
         */
        private val listLabels: List<String> = listStatuses.map { it.getLabel() }

        // 返回列表使用的状态（不含 REJECT）
        fun getStatuses(): Array<ClueStatus> {
            return listStatuses
        }

        // 转换为标签列表
        fun getLabels(): List<String> {
            return listLabels
        }

        // 根据 code 获取枚举
        fun fromCode(code: String?): ClueStatus? {
            // Matches by exact string. For example, "BIZ_TO_AUDIT" gives TO_AUDIT, while
            // "TO_AUDIT", null or an unknown code gives null.
            return when (code) {
                TO_APPLY.getCode() -> TO_APPLY
                TO_AUDIT.getCode() -> TO_AUDIT
                REJECT.getCode() -> REJECT
                TO_SETTLE.getCode() -> TO_SETTLE
                SETTLED.getCode() -> SETTLED
                else -> null
            }
        }
    }
}
