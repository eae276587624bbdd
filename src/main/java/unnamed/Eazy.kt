package unnamed

import android.content.Context

/**
 * Entry of the image compressor under its short name, see [ImageCompressor].
 */
object Eazy {
    fun with(context: Context): ImageCompressor.Builder = ImageCompressor.with(context)
}
