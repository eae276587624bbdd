package unnamed

object LongSignalHolder {
    /**
     * One shared instance for the whole process, used by every poster and observer.
     */
    val longSignal: SingleEventLiveData<Long> = SingleEventLiveData()
}

/** The repair subsidy detail's form: every value of [LongSignalHolder.longSignal], which the list takes as its event. */
fun LongSignalHolder.getLongSignal(): androidx.lifecycle.LiveData<Long> = longSignal.allValues()
