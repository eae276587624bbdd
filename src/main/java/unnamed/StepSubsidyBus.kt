package unnamed

import androidx.lifecycle.LiveData

/** The travel subsidy detail's reload signal: each submit that DeadlineHolder.deadline carries to the list. */
object StepSubsidyBus {
    fun refreshEvent(): LiveData<Long> = DeadlineHolder.deadline.allValues()
}
