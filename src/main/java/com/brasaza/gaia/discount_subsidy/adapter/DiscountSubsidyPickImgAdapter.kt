/*
 * Shows picked images in a list that ends with an "add" slot (an item with isAdd set) while fewer
 * than maxPicNum entries exist. setNewData and remove keep that trailing slot in place. convert
 * draws the add slot as a square upload icon with no delete button. Every other item gets 4dp
 * rounded corners, a loading view, a delete button whose clicks go to the adapter's child-click
 * listener, and an image from a local file or a remotely resolved URL.
 */
package com.brasaza.gaia.discount_subsidy.adapter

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

class DiscountSubsidyPickImgAdapter( private val maxPicNum: Int = 15) :
    BaseQuickAdapter<CommonImg, BaseViewHolder>(R.layout.item_pick_subsidy_photo_item) {
     override fun convert(helper: BaseViewHolder, item: CommonImg) {
        helper.let {
            val iv = it.getView<SimpleDraweeView>(R.id.img)
            // A URL that arrives late is set only while the view still shows this item.
            iv.tag = item
            val loadingView = it.getView<View>(R.id.tv_loading)
            // The loading view is shown for every real item, local files included, and hidden only
            // for the add slot.
            loadingView.visibility = if (!item.isAdd) View.VISIBLE else View.GONE
            if (item.isAdd) {
                val hierarchy = iv.hierarchy
                hierarchy.setRoundingParams(RoundingParams.fromCornersRadius(0f))
                iv.actualImageResource = R.mipmap.ic_upload
            } else {
                val hierarchy = iv.hierarchy
                hierarchy.setRoundingParams(RoundingParams.fromCornersRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, mContext.resources.displayMetrics)))
                if (!item.isLocal) {
                    // A missing authType counts as private, so such URLs go through signing.
                    val url = item.authType?: OwnershipType.PRIVATE.label
                    val privateBucket = url == OwnershipType.PRIVATE.label
                    if (privateBucket) {
                        // Signing runs in a coroutine that is not tied to the view, and only the
                        // main-thread block touches the view.
                        GlobalScope.launch {
                            val signUrl = AliOssHelper.generateSignUrl(item.url) ?: ""
                            withContext(Dispatchers.Main) {
                                // If signing returns null, an empty string is parsed instead.
                                if (iv.tag == item) iv.setImageURI(Uri.parse(signUrl), null)
                            }
                        }
                    }
                    if (!privateBucket) {
                        GlobalScope.launch {
                            val publicUrl = AliOssHelper.generatePublicUrl(item.url)
                            val publicUri = Uri.parse(publicUrl?:"")
                            withContext(Dispatchers.Main) {
                                if (iv.tag == item) iv.setImageURI(publicUri, this)
                            }
                        }
                    }
                }
                if (item.isLocal) {
                    iv.setImageURI(Uri.fromFile(File(item.url)), null)
                }
            }

            val btnDelete = it.getView<View>(R.id.iv_delete)
            btnDelete.visibility =
                if (item.isAdd) View.GONE else View.VISIBLE
            it.addOnClickListener(R.id.iv_delete)
        }
    }

    override fun remove(position: Int) {
        super.remove(position)
        // Restore the trailing add-image slot while below the limit
        if(data.size < maxPicNum) {
            // Only the last entry is checked. On an empty list getOrNull returns null, so no add
            // slot is inserted.
            data.getOrNull(data.lastIndex)?.let {
                if(!it.isAdd) {
                    // With the default of 15, removing one of 15 images leaves 14 real entries,
                    // and this append brings the count back to 15.
                    data.add(CommonImg(true, true))
                    notifyItemInserted(data.lastIndex)
                }
            }
        }
    }

    override fun setNewData(data: MutableList<CommonImg>?) {
        // The add slot is appended to the caller's own list. For example, 3 images become 4
        // entries and 15 stay at 15, while null becomes a list holding only the add slot.
        if ((data?.size ?: 0) >= maxPicNum) super.setNewData(data)
        else {
            data?.let { list -> list.add(CommonImg(true, true))
                super.setNewData(list)
            } ?: run { super.setNewData(mutableListOf(CommonImg(true, true))) }
        }
    }



}
