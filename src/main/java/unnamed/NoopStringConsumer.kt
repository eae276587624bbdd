package unnamed

object NoopStringConsumer : Callback<String> {
    /**
     * Discards every value; one shared instance serves all callers.
     */
    override fun accept(it: String) = Unit
}
