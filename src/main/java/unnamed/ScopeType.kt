/*
 * Five scope constants, each holding a key string identical to its own name.
 */
package unnamed

enum class ScopeType(private val key: String) {
    SYSTEM("SYSTEM"),
    MODULE("MODULE"),
    LIST("LIST"),
    MENU("MENU"),
    BUTTON("BUTTON");

    fun getKey() = this.key
}
