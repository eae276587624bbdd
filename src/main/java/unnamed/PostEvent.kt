/*
 * LiveData helpers for one-shot events. A post of a timestamp, of true, or of a Notices with
 * isOnce set triggers observers. The observe variants run the block only for that flagged value,
 * then post a cleared value. An observer that later receives the latest value therefore does not
 * fire again.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.core.arch.BaseActivity

/**
 * 事件辅助，用于sharedLiveData 进行事件返回
 */

fun MutableLiveData<Long>.postEvent() {
    // Each post carries a fresh timestamp, so every event is a distinct value.
    postValue(System.currentTimeMillis())
}

fun <T: Any> MutableLiveData<BaseActivity.Notices<T>>.postEventOnceWithData(data: T?) {
    this.postValue(BaseActivity.Notices(data, true))
}

fun <T> MutableLiveData<BaseActivity.Notices<T>>?.observeOnce(owner: LifecycleOwner,
                                                              block: (data: T?) -> Unit) {
    this?.observe(owner) {
        if (it.isOnce) {
            block.invoke(this.value?.data)
            // The same data is posted back with isOnce false; observers receive that value and
            // ignore it.
            this.postValue(BaseActivity.Notices(it.data, false))
        }
    }
}

fun MutableLiveData<Boolean>.postOnce() {
    postValue(true)
}

private fun MutableLiveData<Boolean>.postFalse() {
    postValue(false)
}

fun MutableLiveData<Boolean>?.observeOnceTrue(owner: LifecycleOwner,
                                              block: () -> Unit) {
    this?.observe(owner) {
        if (it) {
            block.invoke()
            // Posting false re-arms the flag; observers receive the false and skip it.
            this.postFalse()
        }
    }
}
