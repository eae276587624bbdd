/*
 * Holds one app-wide SingleEventLiveData of Long values, named travelSubmitted.
 */
package unnamed

object DeadlineHolder {
    val travelSubmitted = SingleEventLiveData<Long>()
}
