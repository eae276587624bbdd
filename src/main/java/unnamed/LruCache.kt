package unnamed

/**
 * Access order is on, so reads move entries to the end. Each put beyond maxSize evicts the least
 * recently used entry.
 */
class LruCache<T, K>(private val maxSize: Int = 100) : LinkedHashMap<T, K>(maxSize, 0.8F, true) {
  override fun removeEldestEntry(eldest: Map.Entry<T, K>?): Boolean {
    return size > maxSize
  }
}
