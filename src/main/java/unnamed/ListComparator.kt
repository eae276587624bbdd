package unnamed

object ListComparator {
  /**
   * Returns true when a sorts after b. Strings are compared in order, and the longer list wins on
   * a tie. Equal lists give false and two empty lists give null. ["a","b"] vs ["a"] gives true.
   */
  fun compareLists(a: List<String>, b: List<String>): Boolean? {
    if (a.isEmpty() && b.isNotEmpty()) {
      return false
    } else if (b.isEmpty() && a.isNotEmpty()) {
      return true
    } else if (a.isNotEmpty() && b.isNotEmpty()) {
      for (i in 0 until a.size.coerceAtMost(b.size)) {
        val valueA = a[i]
        val valueB = b[i]
        return if (valueA > valueB) {
          true
        } else if (valueA < valueB) {
          false
        } else {
          continue
        }
      }
    } else {
      return null
    }
    // 前面的元素都相等时，元素更多的 list 更大
    return a.size > b.size
  }
}
