package unnamed

/**
 * Utility class to help find enum values by their key strings
 */
object EnumLookup {

    /**
     * Find the display name of the BeneficiaryType with the given key
     * @param key The key string
     * @return The matching display name, or null if the key is empty or not found
     */
    fun getBeneficiaryTypeName(key: String?): String? {
        // Null and empty keys return null before any scan.
        if (key.isNullOrEmpty()) return null
        // This is a linear scan over values(), and the first match wins if keys repeat.
        return BeneficiaryType.values().firstOrNull { it.key == key }?.displayName
    }

    /**
     * Find the value of the OrderType with the given key
     * @param key The key string
     * @return The matching value, or null if the key is empty or not found
    */
    fun getOrderTypeValue(key: String?): String? {
        if (key.isNullOrEmpty()) return null
        return OrderType.values().firstOrNull { it.key == key }?.value
    }
}
