package unnamed

object LongSignalHolder {
    /**
     * One shared instance for the whole process, used by every poster and observer.
     */
    val longSignal: SingleEventLiveData<Long> = SingleEventLiveData()
}
