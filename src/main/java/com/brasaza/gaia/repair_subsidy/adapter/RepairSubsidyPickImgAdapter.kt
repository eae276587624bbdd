/*
 * Shows a grid of picked photos that ends with an "add" tile while there is room for more. Photos
 * on the server get their URL resolved in a background coroutine: a signed URL for private ones
 * and a public URL otherwise. Local files are shown straight from disk. `remove` and `setNewData`
 * keep the add tile at the end while the list holds fewer than `maxPicNum` entries.
 */
package com.brasaza.gaia.repair_subsidy.adapter

import android.net.Uri
import android.util.TypedValue
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.CommonImg
import unnamed.OwnershipType
import com.brasaza.gaia.core.net.AliOssHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * `maxPicNum` counts every entry in `data`, including the add tile.
 */
class RepairSubsidyPickImgAdapter(private val maxPicNum: Int = 15)
    : BaseQuickAdapter<CommonImg, BaseViewHolder>(R.layout.item_pick_subsidy_photo_item) {

    override fun convert(helper: BaseViewHolder, item: CommonImg) {
        val ivProduct = helper.getView<SimpleDraweeView>(R.id.img)
        // A URL that arrives late is set only while the view still shows this item.
        ivProduct.tag = item
        // The add tile shows no loading indicator and no delete button.
        helper.getView<View>(R.id.tv_loading).visibility = if (item.isAdd) View.GONE else View.VISIBLE
        if (item.isAdd) {
            // Rounding is reset on each bind because a recycled holder may have shown a rounded
            // photo before.
            ivProduct.hierarchy.roundingParams = RoundingParams.fromCornersRadius(0f)
            ivProduct.setActualImageResource(R.mipmap.ic_upload)
        } else {
            ivProduct.hierarchy.roundingParams = RoundingParams.fromCornersRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, mContext.resources.displayMetrics))
            if (!item.isLocal) {
                // 过滤服务器图片
                if ((item.authType ?: OwnershipType.PRIVATE.label) == OwnershipType.PRIVATE.label) {
                    GlobalScope.launch {
                        // A null signed URL becomes an empty string before it is parsed.
                        val url = AliOssHelper.generateSignUrl(item.url) ?: ""
                        withContext(Dispatchers.Main) {
                            if (ivProduct.tag == item) ivProduct.setImageURI(Uri.parse(url), null)
                        }
                    }
                }

                if ((item.authType ?: OwnershipType.PRIVATE.label) != OwnershipType.PRIVATE.label) {
                    GlobalScope.launch {
                        val url = AliOssHelper.generatePublicUrl(item.url)
                        withContext(Dispatchers.Main) {
                            if (ivProduct.tag == item) ivProduct.setImageURI(Uri.parse(url ?: ""), this)
                        }
                    }
                }
            }
            if (item.isLocal) {
                // 过滤本地文件
                ivProduct.setImageURI(Uri.fromFile(File(item.url)), null)
            }
        }

        val deleteImageview = helper.getView<View>(R.id.iv_delete)
        deleteImageview.visibility = if (item.isAdd) View.GONE else View.VISIBLE
        // A delete tap only reaches the adapter's child-click listener, so the owner decides
        // whether to call `remove`.
        helper.addOnClickListener(R.id.iv_delete)
    }

    override fun remove(position: Int) {
        super.remove(position)
        // With 15 photos and no tile, removing one leaves 14 < 15. The last entry is then a photo,
        // so a tile is appended. If a tile is already last, nothing is added.
        if (data.size < maxPicNum) {
            val lastItem = data.getOrNull(data.size - 1)
            if (lastItem != null && !lastItem.isAdd) {
                val item = CommonImg(true, true)
                data.add(item)
                notifyItemInserted(data.size - 1)
            }
        }
    }

    override fun setNewData(newData: MutableList<CommonImg>?) {
        // A short list is changed in place. For example, with a max of 15, a list of 14 photos
        // gets the tile appended and becomes 15 entries. A null list becomes the tile alone.
        if ((newData?.size ?: 0) >= maxPicNum) {
            super.setNewData(newData)
        } else {
            val uploadData = CommonImg(true, true)
            if (newData == null) {
                super.setNewData(mutableListOf(uploadData))
            } else {
                newData.add(uploadData)
                super.setNewData(newData)
            }
        }
    }
}
