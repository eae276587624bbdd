// Stand-in for dsbridge (not served by the registry): only the members the app calls.
package wendu.dsbridge

/**
 * Only complete(T) exists here, whereas dsbridge's handler also has complete() with no value and
 * setProgressData.
 */
interface CompletionHandler<T> {
    fun complete(retValue: T)
}
