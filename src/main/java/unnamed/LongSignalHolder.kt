package unnamed

object LongSignalHolder {
    /**
     * One shared instance for the whole process, used by every poster and observer.
     */
    val repairSubmitted: SingleEventLiveData<Long> = SingleEventLiveData()
}

/** The repair subsidy detail's form: every value of [LongSignalHolder.repairSubmitted], which the list takes as its event. */
fun LongSignalHolder.getLongSignal(): androidx.lifecycle.LiveData<Long> = repairSubmitted.allValues()
