package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * 统计各个状态数量单例类
 */
object CounterHolder {

    /**
     * Process-wide holders with no initial value; observers receive nothing until a count is
     * posted.
     */
    val countFirst = MutableLiveData<Long>()
    val countSecond = MutableLiveData<Long>()
    val countThird = MutableLiveData<Long>()
    val countFourth = MutableLiveData<Long>()
    val countFifth = MutableLiveData<Long>()
    val countSixth = MutableLiveData<Long>()
    val countSeventh = MutableLiveData<Long>()
    val countEighth = MutableLiveData<Long>()
    val countNinth = MutableLiveData<Long>()
}
