/*
 * Holds process-wide LiveData singletons that let screens pass values to each other; they live
 * until the process ends.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * @Description
 * 如需跨页面传参，请声明在这，理论上此处声明的LiveData直到APP进程杀死，否则生命周期和App一致，请慎用
 */
object LongLiveDataHolder {
  val bookingDetailRefresh = MutableLiveData<Long>()

  val bookingListRefresh = MutableLiveData<Long>()

  val scheduleRefresh = MutableLiveData<Long>()

  val longLiveData4 = MutableLiveData<Long>()

  val liveData = SingleEventLiveData<Long>()
}
