/*
 * Enumerates the two service locations and maps each one to a server key and a Chinese display
 * label. fromKey turns a key back into its constant.
 */
package unnamed

/**
 *  服务位置
 */
enum  class ServiceLocationType {
    AFTER_SALES_LOCATION,  // 售后位置
    WORKSHOP;

    fun getKey(): String {
        return when (this) {
            AFTER_SALES_LOCATION -> "AFTER_SALES_LOCATION"
            WORKSHOP -> "WORKSHOP"
        }
    }

    fun getLabel(): String {
        return when (this) {
            AFTER_SALES_LOCATION -> "售后位置"
            WORKSHOP -> "钣金车间"
        }
    }

    companion object {
        /**
         * Returns null for a null or unknown key. Matching is exact and case-sensitive, so
         * "workshop" yields null.
         */
        fun fromKey(key: String?): ServiceLocationType? {
            return when (key) {
                AFTER_SALES_LOCATION.getKey() -> AFTER_SALES_LOCATION
                WORKSHOP.getKey() -> WORKSHOP
                else -> null
            }
        }
    }
}
