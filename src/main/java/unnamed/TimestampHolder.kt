/*
 * Process-wide LiveData of a Long that holds no value until something sets or posts one.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

object TimestampHolder {
    val followListRefresh: MutableLiveData<Long> = MutableLiveData()
}
