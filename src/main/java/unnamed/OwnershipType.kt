/*
 * Ownership kinds whose label repeats the constant's name exactly.
 */
package unnamed

enum class OwnershipType(val label: String) {
    PRIVATE("PRIVATE"),
    PUBLIC("PUBLIC")
}
