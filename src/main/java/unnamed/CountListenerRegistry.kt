/*
 * A single-method interface that sets a count callback, or clears it with null.
 */
package unnamed

fun interface CountListenerRegistry {
    fun setListener(listener: ((count: Int) -> Unit)?)
}
