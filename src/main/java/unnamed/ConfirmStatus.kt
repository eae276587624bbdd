/*
 * Reads confirmation key strings. Two keys differ from their constant names (UNACK, ACK), so
 * callers must pass keys, not enum names.
 */
package unnamed

enum class ConfirmStatus(
    val key: String,
    private val value: String,
) {
    NONE("NONE", "无需确认"),
    NOT_CONFIRM("UNACK", "未确认"),
    CONFIRM("ACK", "已确认"),
    ;

    companion object {
        fun isNotConfirmed(key: String?): Boolean {
            return key == NOT_CONFIRM.key
        }

        /**
         * Both unconfirmed and confirmed keys mean confirmation applies, so they give yes. NONE
         * gives no, and anything else gives an empty string.
         */
        fun toYesNo(key: String?): String {
            return when {
                key == NOT_CONFIRM.key || key == CONFIRM.key -> "是"
                key == NONE.key -> "否"
                else -> ""
            }
        }

        fun hasConfirmation(key: String?): Boolean {
            return key == NOT_CONFIRM.key || key == CONFIRM.key
        }
    }
}
