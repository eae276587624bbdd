package unnamed

/**
 * 全局共享的单次事件 Long 值
 */
object LongCacheHolder {
    /**
     * Created once per process and shared by every caller of this object.
     */
    val fixSubmitted = SingleEventLiveData<Long?>()
}
