/*
 * Maps each review state to a wire code and a display label; getLabelByCode turns a code string
 * back into its label.
 */
package unnamed

/**
 * 审核状态
 */
enum class ReviewStatus {
    RUNNING, PASS, NOT_PASS;

    fun getCode(): String = when (this) {
        RUNNING -> "RUNNING"
        PASS -> "PASS"
        NOT_PASS -> "NOT_PASS"
    }

    fun getLabel(): String = when (this) {
        RUNNING -> "待审核"
        PASS -> "审核通过"
        NOT_PASS -> "已驳回"
    }

    companion object {
        /**
         * Returns null for null or unmatched codes; matching is case-sensitive, so "pass" yields
         * null.
         */
        fun getLabelByCode(code: String?) =
            when (code) {
                RUNNING.getCode() -> RUNNING.getLabel()
                PASS.getCode() -> PASS.getLabel()
                NOT_PASS.getCode() -> NOT_PASS.getLabel()
                else -> null
            }
    }
}
