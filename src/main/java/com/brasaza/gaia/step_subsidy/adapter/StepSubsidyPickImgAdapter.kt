/*
 * Shows picked photos in a grid, with an add tile kept as the last item while the list is below
 * maxPicNum. convert binds each cell: the add tile gets the upload icon, local items load from
 * their file, and remote items get a signed or public URL on a background coroutine that is
 * applied on the main thread. remove and setNewData keep the trailing add tile in place.
 */
package com.brasaza.gaia.step_subsidy.adapter

import android.net.Uri
import android.util.TypedValue
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.drawee.generic.RoundingParams
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.net.AliOssHelper
import unnamed.OwnershipType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * maxPicNum counts the add tile too, so with the default of 15 a list of 14 photos plus the add
 * tile fills it.
 */
class StepSubsidyPickImgAdapter(private val maxPicNum: Int = (15))
    : BaseQuickAdapter<CommonImg, BaseViewHolder>(R.layout.item_pick_subsidy_photo_item) {
    override fun convert(helper: BaseViewHolder, item: CommonImg) {
        val img = helper.getView<SimpleDraweeView>(R.id.img)
        // A URL that arrives late is set only while the view still shows this item.
        img.tag = item
        helper.getView<View>(R.id.tv_loading).visibility = if (!item.isAdd) View.VISIBLE else View.GONE

        if (item.isAdd) {
            img.hierarchy.roundingParams = RoundingParams.fromCornersRadius(0f)
            img.setActualImageResource(R.mipmap.ic_upload)
        } else {
            img.hierarchy.roundingParams = RoundingParams.fromCornersRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, mContext.resources.displayMetrics))

            if (!item.isLocal) {
                // A null authType is treated as private, so the URL is signed.
                val ownShip = item.authType ?: OwnershipType.PRIVATE.label
                if (ownShip == OwnershipType.PRIVATE.label) {
                    GlobalScope.launch {
                        val url = AliOssHelper.generateSignUrl(item.url)
                        withContext(Dispatchers.Main) {
                            if (img.tag == item) img.setImageURI(Uri.parse(url ?: ""), null)
                        }
                    }
                } else {
                    GlobalScope.launch {
                        val url = AliOssHelper.generatePublicUrl(item.url)
                        withContext(Dispatchers.Main) {
                            if (img.tag == item) img.setImageURI(Uri.parse(url ?: ""), this)
                        }
                    }
                }
            } else {
                img.setImageURI(Uri.fromFile(File(item.url)), null)
            }
        }

        // 删除控件
        val ivDelete = helper.getView<View>(R.id.iv_delete)
        ivDelete.visibility = if (item.isAdd) View.GONE else View.VISIBLE
        helper.addOnClickListener(R.id.iv_delete)
    }

    /**
     * If the list was full with 15 photos, removing one leaves 14 with a photo last, so the add
     * tile comes back. An empty list gives getOrNull null, which does not equal false, so no tile
     * is added.
     */
    override fun remove(position: Int) {
        super.remove(position)
        // 删除后未满且最后一项不是添加项时, 补回添加项
        if (data.size < maxPicNum) {
            if (data.getOrNull(data.size - 1)?.isAdd == false) {
                data.add(CommonImg(true, true))
                notifyItemInserted(data.size - 1)
            }
        }
    }

    /**
     * The caller's list is changed in place: 3 photos become 4 entries with the add tile appended,
     * and null becomes a list holding only the add tile.
     */
    override fun setNewData(data: MutableList<CommonImg>?) {
        // list 小于 maxPicNum 的时候加添加项, 否则就直接使用
        if ((data?.size ?: 0) < maxPicNum) {
            if (data == null) {
                super.setNewData(mutableListOf(CommonImg(true, true)))
            } else {
                data.add(CommonImg(true,true))
                super.setNewData(data)
            }
        } else {
            super.setNewData(data)
        }
    }
}
