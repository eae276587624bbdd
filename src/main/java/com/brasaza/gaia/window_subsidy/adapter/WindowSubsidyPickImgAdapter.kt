/*
 * Shows a grid of picked photos followed by an add tile, for up to maxPicNum items. setNewData and
 * remove append that add tile whenever there is room. convert draws local files straight from
 * disk. Remote images use a signed URL, or a public one for non-private images, built in a
 * coroutine and applied on the main thread. Taps on the delete icon go to the adapter's
 * child-click listener.
 */
package com.brasaza.gaia.window_subsidy.adapter

import android.net.Uri
import android.util.TypedValue
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.net.AliOssHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.OwnershipType
import com.facebook.drawee.generic.RoundingParams

class WindowSubsidyPickImgAdapter(private val maxPicNum: Int = 15): BaseQuickAdapter<CommonImg, BaseViewHolder>(R.layout.item_pick_subsidy_photo_item) {


    override fun convert(helper: BaseViewHolder, item: CommonImg) {
        val img = helper.getView<SimpleDraweeView>(R.id.img)
        // A URL that arrives late is set only while the view still shows this item.
        img.tag = item
        val tvLoading = helper.getView<View>(R.id.tv_loading)
        // The loading label sits behind the image until it loads, and the add tile has none.
        tvLoading.visibility = if (item.isAdd) View.GONE else View.VISIBLE
        if (item.isAdd) {
            val hierarchy =img.hierarchy
            // The add tile is drawn square, while photos get 4 dp rounded corners.
            hierarchy.roundingParams = RoundingParams.fromCornersRadius(0F)
            img.setActualImageResource(R.mipmap.ic_upload)

        } else {
            val hierarchy =img.hierarchy
            hierarchy.roundingParams = RoundingParams.fromCornersRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, mContext.resources.displayMetrics))

            if (!item.isLocal) {
                // A missing authType is treated as private, so the image loads through a signed
                // URL.
                if ((item.authType ?: OwnershipType.PRIVATE.label) == OwnershipType.PRIVATE.label) {
                    GlobalScope.launch {
                        val url = AliOssHelper.generateSignUrl(item.url)

                        withContext(Dispatchers.Main) {
                            // The tag check stops a late URL from landing on a view that has since
                            // been rebound to another item.
                            if (img.tag == item) img.setImageURI(Uri.parse(url ?: ""), null)
                        }
                    }
                } else {
                    GlobalScope.launch {
                        val url = AliOssHelper.generatePublicUrl(item.url)
                        val uri = Uri.parse(url ?: "")

                        withContext(Dispatchers.Main) {
                            if (img.tag == item) img.setImageURI(uri, this)
                        }
                    }
                }

            }
            if (item.isLocal)
                img.setImageURI(Uri.fromFile(File(item.url)), null)
        }

        val ivDelete = helper.getView<View>(R.id.iv_delete)
        ivDelete.visibility = if (item.isAdd) View.GONE else View.VISIBLE
        helper.addOnClickListener(R.id.iv_delete)
    }

    /**
     * After a removal, the add tile comes back if there is room. With maxPicNum 15 and 15 photos,
     * removing one leaves 14 photos, so an add tile is appended. An empty list has no last item
     * and gets no tile here.
     */
    override fun remove(position: Int) {
        super.remove(position)
        if (data.size < maxPicNum) {
            val last = data.getOrNull(data.size - 1)
            if (!(last?.isAdd ?: true)) {
                val img = CommonImg(true, true)
                data.add(img)
                notifyItemInserted(data.size - 1)
            }
        }
    }

    /**
     * Three photos become four items, with the add tile last. A null list becomes the add tile
     * alone, and a full list gets no add tile. The caller's list is changed in place.
     */
    override fun setNewData(data: MutableList<CommonImg>?) {
        val count = data?.size ?: 0
        if (count >= maxPicNum) {
            super.setNewData(data)
            return
        }

        val img = CommonImg(true, true)
        if (data == null) {
            super.setNewData(mutableListOf(img))
        } else {
            data.add(img)
            super.setNewData(data)
        }
    }
}
