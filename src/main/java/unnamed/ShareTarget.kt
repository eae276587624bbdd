/*
 * Share destinations that ShareDialog can report through its result callback.
 */
package unnamed

enum class ShareTarget {
    COPY,
    QQ,
    WX
}
