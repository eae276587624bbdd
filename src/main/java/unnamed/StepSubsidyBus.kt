package unnamed

import androidx.lifecycle.LiveData

/** The travel subsidy detail's reload signal: each submit that DeadlineHolder.travelSubmitted carries to the list. */
object StepSubsidyBus {
    fun refreshEvent(): LiveData<Long> = DeadlineHolder.travelSubmitted.allValues()
}
