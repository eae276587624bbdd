// Stand-in for Luban (image compression, not served by the registry): only the members the app calls.
// Really scales and re-encodes each image with android.graphics.Bitmap: images of 100 KB or less and paths the
// predicate rejects are returned as they are; the others are sub-sampled so the long side is at most 1280 px,
// then written as JPEG (quality 60) to the cache folder.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class Luban private constructor(private val builder: Builder) {

    class Builder internal constructor(private val context: Context) {
        internal val paths = ArrayList<String>()
        internal var predicate: CompressionPredicate? = null

        fun load(path: String?): Builder = apply { if (path != null) paths.add(path) }

        fun <T> load(list: List<T>?): Builder = apply {
            list?.forEach {
                when (it) {
                    is String -> paths.add(it)
                    is File -> paths.add(it.absolutePath)
                    else -> throw IllegalArgumentException("Incoming data type exception, it must be String or File")
                }
            }
        }

        fun filter(predicate: CompressionPredicate?): Builder = apply { this.predicate = predicate }

        /** Compresses on the calling thread and returns one file per loaded path, in order. */
        @Throws(IOException::class)
        fun get(): List<File> = Luban(this).compressAll(context)
    }

    /**
     * The loaded paths stay in the builder after get, so a second get compresses them again,
     * whereas Luban removes each path from its list as it compresses it.
     */
    private fun compressAll(context: Context): List<File> = builder.paths.map { path ->
        val source = File(path)
        if (builder.predicate?.apply(path) == false || source.length() <= IGNORE_SIZE_BYTES) {
            source
        } else {
            compress(source, targetFile(context))
        }
    }

    private fun targetFile(context: Context): File {
        val dir = File(context.cacheDir, CACHE_DIR)
        if (!dir.exists() && !dir.mkdirs()) throw IOException("Cannot create $dir")
        return File(dir, "${System.currentTimeMillis()}${(Math.random() * 1000).toInt()}.jpg")
    }

    /**
     * Luban works out its own sample size and turns JPEGs upright by their EXIF orientation, but
     * this version applies no rotation and only caps the long side at 1280 px.
     */
    private fun compress(source: File, target: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        if (longSide <= 0) return source
        var sampleSize = 1
        while (longSide / (sampleSize * 2) >= MAX_SIDE) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        var bitmap = BitmapFactory.decodeFile(source.absolutePath, options) ?: return source
        val side = maxOf(bitmap.width, bitmap.height)
        if (side > MAX_SIDE) {
            val scale = MAX_SIDE.toFloat() / side
            val scaled = Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true
            )
            if (scaled !== bitmap) bitmap.recycle()
            bitmap = scaled
        }
        FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        bitmap.recycle()
        return target
    }

    companion object {
        private const val CACHE_DIR = "luban_disk_cache"
        private const val IGNORE_SIZE_BYTES = 100L * 1024
        private const val MAX_SIDE = 1280
        private const val QUALITY = 60

        @JvmStatic
        fun with(context: Context): Builder = Builder(context)
    }
}
