/*
 * Holds one app-wide SingleEventLiveData of Long values, named windowSubmitted.
 */
package unnamed

object TimestampHolder2 {
    val windowSubmitted = SingleEventLiveData<Long>()
}
