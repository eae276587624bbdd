/*
 * Previews one CommonImg passed in through an intent extra and chooses where to load it from. An
 * "add" entry shows the upload icon. A remote image gets a signed or public URL from AliOssHelper
 * on a background coroutine, then sets it on the main thread. Any other image is loaded from a
 * local file. The Launcher companion builds the intent and starts the screen.
 */
package com.brasaza.gaia.appointment.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.facebook.drawee.view.SimpleDraweeView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.AliOssHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import unnamed.OwnershipType
import unnamed.StringUtils

class PhotoPreviewActivity: BaseActivity() {
    /**
     * A missing extra falls back to a default CommonImg, so image is never null.
     */
    private val image by lazy {
        intent.getParcelableExtra<CommonImg>("KEY_OF_IMAG") ?: CommonImg()
    }

    override val layoutId: Int get() = R.layout.activity_photo_preview

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        // The branches are checked in order, so an add entry shows the icon even if it is also
        // marked local.
        when {
            image.isAdd -> {
                findViewById<SimpleDraweeView>(R.id.imageView).setActualImageResource(R.mipmap.ic_upload)
            }
            !image.isLocal -> {
                // Private images need a signed URL, others use the public one
                if (image.authType == OwnershipType.PRIVATE.label) {
                    // GlobalScope is not tied to this activity, so the URL request runs on and
                    // posts to the view even after the screen closes.
                    GlobalScope.launch {
                        // A null URL becomes an empty string, which still parses into a Uri.
                        val url = AliOssHelper.generateSignUrl(image.url) ?: ""
                        withContext(Dispatchers.Main) {
                            findViewById<SimpleDraweeView>(R.id.imageView).setImageURI(Uri.parse(url), null)
                        }
                    }
                }
                // The complement of the check above, so exactly one of the two requests starts.
                if (image.authType != OwnershipType.PRIVATE.label) {
                    GlobalScope.launch {
                        val url = AliOssHelper.generatePublicUrl(image.url) ?: ""
                        withContext(Dispatchers.Main) {
                            findViewById<SimpleDraweeView>(R.id.imageView).setImageURI(Uri.parse(url), this)
                        }
                    }
                }
            }
            else -> {
                // The file path comes from valueOrFallback, given realPath first and then url.
                val imgUrl = StringUtils.valueOrFallback(image.realPath, image.url)
                findViewById<SimpleDraweeView>(R.id.imageView).setImageURI(Uri.fromFile(File(imgUrl)), null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title is set before super.onCreate(), the same order the other screen uses for its
        // toolbar settings.
        toolbarConfig.title = "图片"
        super.onCreate(savedInstanceState)
    }

    companion object Launcher {
        fun imageOf(context: Context, img: CommonImg) = start(context, img)

        fun start(context: Context, img: CommonImg) {
            val intent = Intent(context, PhotoPreviewActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The key must match the one read when image is first accessed.
            intent.putExtra("KEY_OF_IMAG", img)
            context.startActivity(intent)
        }
    }
}
