/*
 * Converts a source display name into its code.
 */
package unnamed

object SourceCodeMapper {
    fun toSourceCode(sourceName: String?): String? {
        // Uses an exact string match; null or any other name gives null.
        return when (sourceName) {
            "厂商系统售后部" -> "VENDOR_AFTER_SALE"
            "厂商系统保险部" -> "VENDOR_INSURANCE"
            "车主直接反馈" -> "OWNER_FEEDBACK"
            else -> null
        }
    }
}
