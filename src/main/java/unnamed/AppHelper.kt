/*
 * App-wide singletons and helpers: a main-thread handler, a response check that throws one shared
 * error, a bitmap decoder that caches results by path, and an alpha combiner for colors. The lazy
 * values are built on first access, and the facades at the bottom forward to the extension forms.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.brasaza.gaia.core.net.GaiaResponse
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object AppHelper {
    val context: Context by lazy {
        // Throws on first access if the holder returns null, so nothing may read this before the
        // holder is set.
        AppContextHolder.getAppContext()!!
    }

    val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * One instance is created and rethrown each time, so its stack trace comes from the first
     * access.
     */
    val nullDataError: Throwable by lazy {
        Throwable("异常空数据")
    }

    /**
     * Only code 0 is checked. It throws when data is null, and also when the block returns true.
     */
    inline fun <T> GaiaResponse<T>.checkNullData(noinline block: ((GaiaResponse<T>) -> Boolean)? = null) {
        if (code == 0) {
            if (data == null) {
                throw nullDataError
            } else {
                val shouldThrow = block?.invoke(this)
                if (shouldThrow == true) {
                    throw nullDataError
                }
            }
        }
    }

    private val decodeOptions = BitmapFactory.Options().apply {
        // Decodes at one eighth of each dimension, e.g. a 4000x3000 photo becomes 500x375.
        inSampleSize = 8
    }

    private val bitmapCache = LruCache<String, Bitmap?>(100)

    @Throws(IOException::class)
    fun String.compress(reqWidth: Int, reqHeight: Int): Bitmap? {
        val startTime = System.currentTimeMillis()
        // A path that is already in the cache returns from there without opening the file.
        if (bitmapCache.containsKey(this)) {
            return bitmapCache[this]
        }
        val file = File(this)
        Log.d("Koex", "-----file time: ${System.currentTimeMillis() - startTime}")
        val ips = FileInputStream(file)

        Log.d("Koex", "-----drawable time: ${System.currentTimeMillis() - startTime}")
        val temp = BitmapFactory.decodeStream(ips, null, decodeOptions)
        bitmapCache.put(this, temp)
        ips.close()
        Log.d(
            "Koex",
            "-----time: ${System.currentTimeMillis() - startTime}-----------"
        )
        return temp
    }

    fun applyAlpha(color: Int, alpha: Float): Int {
        // Alpha is scaled to 0..255, clamped and placed in the top byte, replacing the color's own
        // alpha; e.g. alpha 0.5 gives 127 (0x7F), so 0xFF112233 becomes 0x7F112233.
        return ((0xff * alpha).toInt().coerceAtLeast(0).coerceAtMost(0xff) shl 24) + (color and 0xffffff)
    }

    // Facades for callers that pass the receiver as the first argument.
    @JvmName("checkNullDataOf")
    inline fun <T> checkNullData(response: GaiaResponse<T>, noinline block: ((GaiaResponse<T>) -> Boolean)? = null) =
        response.checkNullData(block)

    @Throws(IOException::class)
    fun loadBitmap(path: String, reqWidth: Int, reqHeight: Int): Bitmap? = path.compress(reqWidth, reqHeight)
}
