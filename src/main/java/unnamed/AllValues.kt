package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Every value set on this LiveData from now on, taken from no one: a SingleEventLiveData hands each value to one
 * observer only, so a detail page that reloads on the event its list reloads on reads it through this.
 */
fun <T> LiveData<T>.allValues(): LiveData<T> {
    val before = value
    return MediatorLiveData<T>().also { all -> all.addSource(this) { if (it !== before || all.value != null) all.value = it } }
}
