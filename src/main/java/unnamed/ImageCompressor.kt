package unnamed

import android.content.Context
import java.io.File
import top.zibin.luban.CompressionPredicate
import top.zibin.luban.Luban

/**
 * 图片压缩（基于 Luban）：with(context).load(paths).filter(filter).get()
 */
object ImageCompressor {

    fun with(context: Context): Builder = Builder(Luban.with(context))

    class Builder internal constructor(private val luban: Luban.Builder) {

        fun load(path: String?): Builder = apply { luban.load(path) }

        /** Each element must be a path String or a File. */
        fun <T> load(list: List<T>?): Builder = apply { luban.load(list) }

        /** Paths the filter rejects are returned unchanged. */
        fun filter(filter: PathFilter): Builder = apply {
            luban.filter(object : CompressionPredicate {
                override fun apply(path: String?): Boolean = filter.accept(path)
            })
        }

        /** Compresses on the calling thread; one file per loaded path, in order. */
        fun get(): List<File> = luban.get()
    }
}
