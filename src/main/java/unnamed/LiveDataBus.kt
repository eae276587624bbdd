package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * Timestamp posted when a scratch subsidy was applied for; the detail page and the list pages
 * reload on it. Every observer receives it (not a single-consumer event).
 */
object LiveDataBus {
    val liveData = MutableLiveData<Long>()
}
