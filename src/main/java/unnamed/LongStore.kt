/*
 * Shared holder for the discountSubmitted stream of Long values.
 */
package unnamed

object LongStore {
    val discountSubmitted: SingleEventLiveData<Long> = SingleEventLiveData()
}
