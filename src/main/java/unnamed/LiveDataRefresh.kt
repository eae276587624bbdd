package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * Sets the current value again, so active observers run once more with it. Main thread only.
 */
fun <T> MutableLiveData<T>.refresh() {
    value = value
}
