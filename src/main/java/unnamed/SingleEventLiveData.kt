/*
 * A MutableLiveData that delivers each value set through setValue at most once, across all
 * observers. Setting a value raises a pending flag, and each wrapped observer consumes that flag
 * with compareAndSet. With several observers, only the first one notified receives the value. A
 * new observer does not get a value that was already consumed.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 用于只使用一次的LiveData
 */
class SingleEventLiveData<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, object : Observer<T> {
            override fun onChanged(o: T) {
                // compareAndSet clears the flag atomically, so a second observer or a later
                // redelivery sees false and is skipped.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(o)
                }
            }

        })
    }

    override fun setValue(value: T) {
        // The flag is raised before super.setValue notifies observers, so the first observer
        // reached finds it set.
        pending.set(true)
        super.setValue(value)
    }

    companion object
}
