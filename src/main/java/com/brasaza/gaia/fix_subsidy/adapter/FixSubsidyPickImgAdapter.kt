/*
 * Binds a photo-picking grid of CommonImg items in which an item with isAdd shows an upload tile
 * instead of a photo. Local photos load straight from their file path. Remote photos get a signed
 * or public URL generated in a background coroutine, and the image is set on the main thread.
 * setNewData and remove keep an upload tile at the end while the list holds fewer than maxPicNum
 * items, so the tile counts toward the limit.
 */
package com.brasaza.gaia.fix_subsidy.adapter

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
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.OwnershipType

class FixSubsidyPickImgAdapter(
    private val maxPicNum: Int = 15  //最大选择图片数量
) : BaseQuickAdapter<CommonImg, BaseViewHolder>(R.layout.item_pick_subsidy_photo_item) {

    override fun convert(helper: BaseViewHolder, item: CommonImg) {
        val img = helper.getView<SimpleDraweeView>(R.id.img)
        // A URL that arrives late is set only while the view still shows this item.
        img.tag = item
        // The loading label is visible only on photo items.
        helper.getView<View>(R.id.tv_loading).visibility = if (item.isAdd) View.GONE else View.VISIBLE
        if (item.isAdd) {
            // A zero radius is set explicitly so that a recycled view does not keep the rounded
            // corners of an earlier photo.
            img.hierarchy.roundingParams = RoundingParams.fromCornersRadius(0f)
            img.setActualImageResource(R.mipmap.ic_upload)
        } else {
            // Rounds photo corners by 4 dp converted to pixels for this screen.
            img.hierarchy.roundingParams = RoundingParams.fromCornersRadius(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4f, mContext.resources.displayMetrics
                )
            )
            if (!item.isLocal) {
                // An item with no authType is treated as private and gets a signed URL.
                val authType = item.authType ?: OwnershipType.PRIVATE.label
                val isPrivate = authType == OwnershipType.PRIVATE.label
                if (isPrivate) {
                    GlobalScope.launch {
                        // A null signed URL becomes an empty string before it is parsed.
                        val signUrl = AliOssHelper.generateSignUrl(item.url) ?: ""
                        withContext(Dispatchers.Main) {
                            if (img.tag == item) img.setImageURI(Uri.parse(signUrl), null)
                        }
                    }
                }
                if (!isPrivate) {
                    GlobalScope.launch {
                        val publicUrl = AliOssHelper.generatePublicUrl(item.url)
                        val url = Uri.parse(publicUrl ?: "")
                        withContext(Dispatchers.Main) {
                            // Passes the coroutine scope as the caller context, unlike the
                            // signed-URL path, which passes null.
                            if (img.tag == item) img.setImageURI(url, this)
                        }
                    }
                }
            }
            if (item.isLocal) {
                img.setImageURI(Uri.fromFile(File(item.url)), null)
            }
        }
        val ivDelete = helper.getView<View>(R.id.iv_delete)
        ivDelete.visibility = if (item.isAdd) View.GONE else View.VISIBLE
        // Delete clicks are sent to the adapter's child-click listener; the icon is hidden on the
        // upload tile.
        helper.addOnClickListener(R.id.iv_delete)
    }

    override fun remove(position: Int) {
        super.remove(position)
        // Example with the limit of 15: removing one photo from 15 leaves 14 items with a photo
        // last, so an upload tile is appended. An empty list gives a null last item, so no tile is
        // added.
        if (data.size < maxPicNum && data.getOrNull(data.size - 1)?.isAdd == false) {
            data.add(CommonImg(isAdd = true, isLocal = true))
            notifyItemInserted(data.size - 1)
        }
    }

    override fun setNewData(data: MutableList<CommonImg>?) {
        // A list at or above the limit is used as is. A shorter list has the tile appended in
        // place, so the caller's list is changed. For example, 14 photos become 15 items.
        if ((data?.size ?: 0) >= maxPicNum) {
            super.setNewData(data)
        } else {
            val pickImg = CommonImg(isAdd = true, isLocal = true)
            if (data == null) {
                super.setNewData(mutableListOf(pickImg))
            } else {
                data.add(pickImg)
                super.setNewData(data)
            }
        }
    }

}
