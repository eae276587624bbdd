package unnamed

import android.widget.ImageView
import com.yanzhenjie.album.AlbumFile

/**
 * Loads the thumbnails shown by the album (picture picker) pages.
 */
interface ImageLoader {
    fun displayImage(imageView: ImageView, albumFile: AlbumFile)

    fun displayImage(imageView: ImageView, url: String)
}
