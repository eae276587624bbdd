/*
 * Inline alias that calls refresh on the receiver.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

inline fun <T> MutableLiveData<T>.notify() {
    refresh()
}
