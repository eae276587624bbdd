package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * 全局共享的四个 Long 值
 */
object EventCacheHolder {
    /**
     * Created once per process and shared by every caller of this object.
     */
    val first = MutableLiveData<Long?>()

    val second = MutableLiveData<Long?>()

    val third = MutableLiveData<Long?>()

    val fourth = MutableLiveData<Long?>()

    /** Timestamp posted after a push message switched the working org (BaseActivity). */
    val event = MutableLiveData<Long>()

    /** Timestamp posted with [event], asking pages to refresh for the new org. */
    val refreshEvent = MutableLiveData<Long>()
}
