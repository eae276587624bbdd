/*
 * A single process-wide MutableLiveData of Long that any caller can set or observe.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

object SharedLongHolder {
    val versionChecked: MutableLiveData<Long> = MutableLiveData<Long>()
}
