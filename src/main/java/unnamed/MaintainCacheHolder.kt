/*
 * Shares one MutableLiveData of Long across the whole process; every observer sees each posted
 * value.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

object MaintainCacheHolder {
    val maintainListRefresh = MutableLiveData<Long>()
}
