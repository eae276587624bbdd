/*
 * Lists the subsidy audit states and gives each one a server code, a Chinese label and a display
 * color. fromCode turns a server code back into a state by comparing it with getCode. The
 * companion builds the filter list and its labels once, in the same order.
 */
package unnamed

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R

enum class SubsidyAuditState {
    TO_APPLY,
    TO_AUDIT,
    REJECT,
    TO_SETTLE,
    SETTLED,
    ;

    /**
     * Only TO_AUDIT differs from its enum name: it is sent as BIZ_TO_AUDIT, so
     * fromCode("TO_AUDIT") returns null.
     */
    fun getCode(): String {
        return when (this) {
            TO_APPLY -> "TO_APPLY"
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

    val color: Int
        get() {
            // With no application context this returns one fixed parsed color for every state, so
            // reading the color never needs a Context.
            val ctx = AppHelper.context ?: return Color.parseColor("#3A3E45")
            return when (this) {
                TO_APPLY -> ContextCompat.getColor(ctx, R.color.green)
                TO_AUDIT -> ContextCompat.getColor(ctx, R.color.orange_3)
                REJECT -> ContextCompat.getColor(ctx, R.color.red_2)
                TO_SETTLE -> ContextCompat.getColor(ctx, R.color.green)
                SETTLED -> ContextCompat.getColor(ctx, R.color.primary_c1)
            }
        }

    companion object {

        // States offered for filtering; REJECT is not listed
        val list: Array<SubsidyAuditState> = arrayOf(
            TO_APPLY,
            TO_AUDIT,
            TO_SETTLE,
            SETTLED
        )

        /**
         * Built in the same order as list, so listLabels[i] is the label of list[i]; index 1 is
         * the TO_AUDIT label.
         */
        val listLabels: List<String> = list.map { it.getLabel() }

        /**
         * Checks the codes in enum order, so the result always matches getCode. Unknown codes and
         * null give null, which the caller has to handle.
         */
        fun fromCode(code: String?): SubsidyAuditState? =
            when (code) {
                TO_APPLY.getCode() -> TO_APPLY
                TO_AUDIT.getCode() -> TO_AUDIT
                REJECT.getCode() -> REJECT
                TO_SETTLE.getCode() -> TO_SETTLE
                SETTLED.getCode() -> SETTLED
                else -> null
            }
    }
}
