/*
 * Binds CommonImg items into square image cells and shows an inflated empty view, with optional
 * custom text, when the list is empty. Each bind sizes the cell from imageWidth and adds a
 * throttled click that reports the adapter position to clickListener. It then resolves the image
 * address in a background coroutine according to authType and applies it on the main thread.
 */
package com.brasaza.gaia.appointment.adapter

import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.CommonImg
import unnamed.OwnershipType
import unnamed.AppHelper
import com.brasaza.gaia.core.net.AliOssHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An imageWidth of 0 means the size is computed from 60dp on the first bind and then kept.
 */
class CommonImgAdapter(private var imageWidth : Int = 0, emptyText : String? = null) :
        BaseQuickAdapter<CommonImg, BaseViewHolder>(R.layout.item_common_img) {
    var clickListener : ((Int) -> Unit)? = null

    init {
        val emptyView = LayoutInflater.from(AppHelper.context).inflate(R.layout.view_no_pic, null, false)
        emptyText?.let {
            emptyView.findViewById<TextView>(R.id.empty_text).text = it
        }
        setEmptyView(emptyView)
    }

    override fun convert(helper: BaseViewHolder, item: CommonImg) {
        val imageView = helper.getView<SimpleDraweeView>(R.id.img)
        // A URL that arrives late is set only while the view still shows this item.
        imageView.tag = item
        imageView.setOnClickListener(object : View.OnClickListener
        {
            private val INTERVAL_TIME = 1000
            private var lastClickTime: Long = 0
            override fun onClick(v: View?) {
                // Clicks within 1000 ms of the last accepted one are dropped; each bind creates a
                // new listener, so lastClickTime starts at 0 again.
                if (System.currentTimeMillis() - lastClickTime > INTERVAL_TIME) {
                    lastClickTime = System.currentTimeMillis()
                    // The position is read when the click happens, not when the cell is bound, so
                    // it follows later moves in the list.
                    clickListener?.invoke(helper.adapterPosition)
                }
            }
        })

        // At a display density of 3.0, 60dp becomes 180 px.
        if (imageWidth == 0) {
            imageWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, mContext.resources.displayMetrics).toInt()
        }

        val params = RelativeLayout.LayoutParams(imageWidth, imageWidth)
        imageView.layoutParams = params

        val rl = helper.getView<RelativeLayout>(R.id.rl_root)
        val rlParams = RelativeLayout.LayoutParams(imageWidth, imageWidth)
        // 12dp is 36 px at a density of 3.0.
        rlParams.marginEnd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, mContext.resources.displayMetrics).toInt()
        rl.layoutParams = rlParams

        if (item.authType == OwnershipType.PRIVATE.label) {
            GlobalScope.launch {
                // A null signed URL becomes an empty string, which parses to an empty Uri.
                val sign = AliOssHelper.generateSignUrl(item.url)?.let {
                    it
                } ?: ""
                withContext(Dispatchers.Main) {
                    if (imageView.tag == item) imageView.setImageURI(Uri.parse(sign), null)
                }
            }
        } else if (item.authType == OwnershipType.PUBLIC.label) {
            GlobalScope.launch {
                val sign = AliOssHelper.generatePublicUrl(item.url)?.let {
                    it
                } ?: ""
                val uri = Uri.parse(sign)
                withContext(Dispatchers.Main) {
                    // The coroutine scope is passed as the caller context here, while the private
                    // branch passes null.
                    if (imageView.tag == item) imageView.setImageURI(uri, this)
                }
            }
        } else {
            GlobalScope.launch {
                val sign = item.url ?: ""
                val uri = Uri.parse(sign)
                withContext(Dispatchers.Main) {
                    if (imageView.tag == item) imageView.setImageURI(uri, this)
                }
            }
        }
    }

}
