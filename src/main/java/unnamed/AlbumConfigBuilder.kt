/*
 * Wraps the Album library's config builder so callers supply a single ImageLoader. setImageLoader
 * adapts that loader to the library's AlbumLoader, sending both the file and the URL overload to
 * the matching displayImage.
 */
package unnamed

import android.content.Context
import android.widget.ImageView
import com.yanzhenjie.album.AlbumConfig
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader

/**
 * Builds the album configuration: AlbumConfigBuilder.create(context).setImageLoader(loader).build()
 */
object AlbumConfigBuilder {

    fun create(context: Context): Builder = Builder(AlbumConfig.newBuilder(context))

    /**
     * Internal constructor: outside this module a Builder comes only from create.
     */
    class Builder internal constructor(private val builder: AlbumConfig.Builder) {

        fun setImageLoader(loader: ImageLoader): Builder = apply {
            builder.setAlbumLoader(object : AlbumLoader {
                override fun load(imageView: ImageView, albumFile: AlbumFile) =
                    loader.displayImage(imageView, albumFile)

                override fun load(imageView: ImageView, url: String) =
                    loader.displayImage(imageView, url)
            })
        }

        fun build(): AlbumConfig = builder.build()
    }
}
