/*
 * Each function forwards straight to the matching static call on the Album library and returns its
 * result.
 */
package unnamed

import android.content.Context
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig

/**
 * 相册入口：初始化配置，选图片 / 选图片和视频
 */
object AlbumWrapper {

    fun init(config: AlbumConfig) = Album.initialize(config)

    fun image(context: Context) = Album.image(context)

    fun album(context: Context) = Album.album(context)
}
