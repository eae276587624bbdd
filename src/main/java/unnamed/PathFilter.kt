package unnamed

/**
 * Decides per file path whether an image is compressed (true) or passed through as it is (false).
 */
fun interface PathFilter {
    fun accept(path: String?): Boolean
}
