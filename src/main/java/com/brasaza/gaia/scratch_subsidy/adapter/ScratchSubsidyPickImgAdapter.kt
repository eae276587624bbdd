/*
 * Shows a grid of picked photos followed by an "add" placeholder tile. Local images load straight
 * from file, and remote ones load through a signed or public OSS URL built on a background
 * coroutine. setNewData and remove keep one placeholder at the end while the list is below
 * maxPicNum, so the add tile disappears once the limit is reached. Taps on the delete icon go to
 * the adapter's child-click listener.
 */
package com.brasaza.gaia.scratch_subsidy.adapter

import android.net.Uri
import android.util.TypedValue
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.net.AliOssHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.OwnershipType
import java.io.File

/**
 * maxPicNum counts the placeholder as an item: with 14 photos, setNewData appends it and the list
 * holds 15 items.
 */
class ScratchSubsidyPickImgAdapter(private val maxPicNum: Int = 15) :
    BaseQuickAdapter<CommonImg, BaseViewHolder>(R.layout.item_pick_subsidy_photo_item) {
    override fun convert(helper: BaseViewHolder, item: CommonImg) {
        val img = helper.getView<SimpleDraweeView>(R.id.img)
        // A URL that arrives late is set only while the view still shows this item.
        img.tag = item
        val tvLoading = helper.getView<View>(R.id.tv_loading)
        // The loading label and the delete icon both show on every photo tile and are hidden only
        // on the add tile.
        tvLoading.visibility = if (item.isAdd) View.GONE else View.VISIBLE
        if (item.isAdd) {
            //添加按钮
            val hierarchy = img.hierarchy
            hierarchy.roundingParams = RoundingParams.fromCornersRadius(0f)
            img.setActualImageResource(R.mipmap.ic_upload)
        } else {
            val hierarchy = img.hierarchy
            // Converts 4 dp to pixels for the corner radius, e.g. 12 px at density 3. The add tile
            // resets the radius to 0 so a recycled view does not keep rounded corners.
            val px =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4f,
                    mContext.resources.displayMetrics
                )
            hierarchy.roundingParams = RoundingParams.fromCornersRadius(px)
            if (item.isLocal) {
                //如果是本地图片则显示本地图片
                img.setImageURI(Uri.fromFile(File(item.url)), null)
            } else {
                // A missing authType is treated as private, so the image is loaded through a
                // signed URL.
                if ((item.authType ?: OwnershipType.PRIVATE.label) == OwnershipType.PRIVATE.label) {
                    // The URL is generated off the main thread, and the image is set after
                    // switching back to Main, because views may only be changed on the UI thread.
                    GlobalScope.launch {
                        val url = AliOssHelper.generateSignUrl(item.url) ?: ""
                        withContext(Dispatchers.Main) {
                            if (img.tag == item) img.setImageURI(Uri.parse(url), null)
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
        }
        val ivDelete = helper.getView<View>(R.id.iv_delete)
        ivDelete.visibility = if (item.isAdd) View.GONE else View.VISIBLE

        helper.addOnClickListener(R.id.iv_delete)
    }

    override fun remove(position: Int) {
        super.remove(position)
        if (data.size < maxPicNum) {
            // The placeholder is added only when the last item is a photo, so there is never more
            // than one. With 15 photos, removing one leaves 14 and the add tile returns as item
            // 15. An empty list gets no placeholder, because getOrNull yields null.
            if (data.getOrNull(data.size - 1)?.isAdd == false) {
                data.add(CommonImg(isAdd = true, isLocal = true))
                notifyItemInserted(data.size - 1)
            }
        }
    }

    override fun setNewData(data: MutableList<CommonImg>?) {
        // A list at or over the limit is shown unchanged, with no add tile. A shorter list gets
        // the placeholder appended to the caller's own list, so 3 photos become 4 items. A null
        // list becomes a single add tile.
        if ((data?.size ?: 0) >= maxPicNum) {
            super.setNewData(data)
        } else {
            val addCommonImg = CommonImg(isAdd = true, isLocal = true)
            if (data == null) {
                super.setNewData(mutableListOf(addCommonImg))
            } else {
                data.add(addCommonImg)
                super.setNewData(data)
            }
        }
    }
}
