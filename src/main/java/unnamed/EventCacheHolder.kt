package unnamed

/**
 * 全局共享的四个 Long 值
 */
object EventCacheHolder {
    /**
     * Created once per process and shared by every caller of this object.
     */
    val first = jf<Long?>()

    val second = jf<Long?>()

    val third = jf<Long?>()

    val fourth = jf<Long?>()
}
