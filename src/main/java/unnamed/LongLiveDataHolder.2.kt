package unnamed

/**
 * A single process-wide instance shared by every screen that observes it.
 */
object LongLiveDataHolder {
    val liveData = SingleEventLiveData<Long>()
}
