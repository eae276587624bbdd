package unnamed

/**
 * Hook run before a popup window updates its position or size. Nothing in the app registers
 * work for that moment, so the call returns at once.
 */
object MainDispatcher {
    fun beforeUpdate() {
    }
}
