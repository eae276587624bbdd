/*
 * Order types, each with a key matching its name and a label.
 */
package unnamed

enum class OrderType(val key: String, val value: String) {
    OFF_LINE("OFF_LINE", "线下转账"), OIL("OIL", "汽油")
}
