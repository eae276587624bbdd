// Stand-in for Luban (image compression, not served by the registry): only the members the app calls.
package top.zibin.luban

/** Decides whether the image at a path is compressed (true) or passed through unchanged (false). */
interface CompressionPredicate {
    fun apply(path: String?): Boolean
}
