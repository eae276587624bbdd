/*
 * Defines the two arrival-confirmation modes, each pairing a lookup key with a display label.
 */
package unnamed

enum class ArrivalConfirmType(val key:String,val value:String) {
    AUTO("AUTO","系统确认到店"),
    MANUAL("MANUAL","人工确认到店");

    companion object{

        fun findByKey(key: String?): ArrivalConfirmType? {
            // Linear scan over the constants; a null or unknown key returns null.
            for (type in values()) {
                if (type.key == key) {
                    return type
                }
            }
            return null
        }
    }
}
