package unnamed

inline fun <T> jf<T>.notify() {
    b(a())
}
