/*
 * Holds one process-wide MutableLiveData<Long> per event, so every observer of a field sees the
 * latest Long set on it.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * 统计各个状态数量单例类
 */
object CounterHolder {

    /**
     * Each field starts with no value until something sets one.
     */
    val omitListRefresh = MutableLiveData<Long>()
    val clueFollowedUp = MutableLiveData<Long>()
    val insurancePushSaved = MutableLiveData<Long>()
    val insurancePushClosed = MutableLiveData<Long>()
    val payConfirmed = MutableLiveData<Long>()
    val notReturningSaved = MutableLiveData<Long>()
    val followSaved = MutableLiveData<Long>()
    val arrivalSaved = MutableLiveData<Long>()
    val clueAssigned = MutableLiveData<Long>()
}
