// Stand-in for Fresco's SimpleDraweeView (Fresco is served, but this view needs Fresco.initialize, which the app
// never calls and which fails under Robolectric in SoLoader): an ImageView that shows the image of a URI (local
// files decoded, other local ones through ImageView, http(s) ones fetched on a worker thread) with the rounding set on its hierarchy.
package com.facebook.drawee.view

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.facebook.drawee.generic.GenericDraweeHierarchy
import java.net.URL
import java.util.concurrent.Executors

open class SimpleDraweeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    val hierarchy = GenericDraweeHierarchy(this)
    private var requested: Uri? = null

    fun setImageURI(uri: Uri?, callerContext: Any?) {
        requested = uri
        val scheme = uri?.scheme
        if (scheme == "http" || scheme == "https") {
            setImageDrawable(null)
            // Each call downloads and decodes the whole image again, with no memory or disk cache
            // and no resizing, unlike Fresco's image pipeline.
            NETWORK.execute {
                val bitmap = try {
                    URL(uri.toString()).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                }
                if (bitmap != null) post { if (requested == uri) setImageBitmap(bitmap) }
            }
        } else if (uri != null && (scheme == null || scheme == "file")) {
            setImageBitmap(uri.path?.let { BitmapFactory.decodeFile(it) })
        } else {
            super.setImageURI(uri)
        }
    }

    override fun setImageURI(uri: Uri?) = setImageURI(uri, null)

    fun setActualImageResource(resourceId: Int) {
        actualImageResource = resourceId
    }

    var actualImageResource: Int = 0
        @JvmName("applyActualImageResource") set(value) {
            field = value
            requested = null
            setImageResource(value)
        }

    private companion object {
        val NETWORK = Executors.newCachedThreadPool()
    }
}
