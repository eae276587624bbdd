/*
 * Binds a RecyclerView grid of picked images: each photo tile loads from a local file or from a
 * URL built by AliOssHelper, and a trailing add tile invites more picks. setNewData and remove
 * keep that tile at the end while there are fewer than maxPicNums entries. Remote URLs are built
 * in background coroutines and applied on the main thread.
 */
package com.brasaza.gaia.appointment.adapter

import android.net.Uri
import android.util.TypedValue
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.net.AliOssHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.OwnershipType
import com.facebook.drawee.generic.RoundingParams

class PickImgAdapter @JvmOverloads constructor(private val maxPicNums: Int = 6) :
        BaseQuickAdapter<CommonImg, BaseViewHolder>(R.layout.item_pick_img) {

    override fun convert(helper: BaseViewHolder, item: CommonImg) {
        val img = helper.getView<SimpleDraweeView>(R.id.img)
        // A URL that arrives late is set only while the view still shows this item.
        img.tag = item
        val tvLoading = helper.getView<View>(R.id.tv_loading)
        tvLoading.visibility = if(!item.isAdd) View.VISIBLE else View.GONE

        if (item.isAdd) {  // 添加照片图标视图
            img.hierarchy.roundingParams = RoundingParams.fromCornersRadius(0F)
            img.setActualImageResource(R.mipmap.ic_upload)
        } else {
            // Converts a 4dp corner radius to pixels, e.g. 12px at a screen density of 3.
            img.hierarchy.roundingParams = RoundingParams.fromCornersRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, mContext.resources.displayMetrics))
            val isLocalUrl = item.isLocal
            if (!isLocalUrl) {
                // A null authType counts as private, so the item takes the generateSignUrl path.
                val isPrivateRes = (item.authType
                        ?: OwnershipType.PRIVATE.label) == OwnershipType.PRIVATE.label

                if (isPrivateRes){
                    GlobalScope.launch {//异步请求授权url
                        val string = AliOssHelper.generateSignUrl(item.url) ?: ""
                        // View updates must run on the main thread, so the built URL is handed
                        // back to Dispatchers.Main before setImageURI.
                        withContext(Dispatchers.Main) {
                            if (img.tag == item) img.setImageURI(Uri.parse(string), null)
                        }
                    }
                }
                if (!isPrivateRes) {
                    GlobalScope.launch {
                        val ossUrl = AliOssHelper.generatePublicUrl(item.url)
                        val uri = Uri.parse(ossUrl ?: "")
                        withContext(Dispatchers.Main) {
                            if (img.tag == item) img.setImageURI(uri, this)
                        }
                    }
                }
            }
            if (isLocalUrl) {
                img.setImageURI(Uri.fromFile(File(item.url)), null)
            }
        }

        val ivDelete = helper.getView<View>(R.id.iv_delete)
        ivDelete.visibility = if (item.isAdd) View.GONE else View.VISIBLE

        // Sends iv_delete taps to the adapter's item child click listener.
        helper.addOnClickListener(R.id.iv_delete)
    }

    override fun remove(position: Int) {
        super.remove(position)
        if (data.size < maxPicNums) {
            // 上传位置补充图标
            val letLastBeAdd = data.getOrNull(data.size - 1) != null && !data[data.size - 1].isAdd
            if (letLastBeAdd) {
                val newLastBeAdd = CommonImg(true, true)
                data.add(newLastBeAdd)
                notifyItemInserted(data.size - 1)
            }
        }
    }

    override fun setNewData(data: MutableList<CommonImg>?) {
        // With maxPicNums 6, three photos become four entries ending in the add tile, while six
        // photos pass through unchanged.
        if ((data?.size ?: 0) >= maxPicNums) {
            super.setNewData(data)
            return
        }
        val lastBeAdd = CommonImg(true, true)
        if (data == null) {
            super.setNewData(mutableListOf(lastBeAdd))
            return
        } else {
            // The tile is appended to the caller's list, which changes that list in place.
            data.add(lastBeAdd)
        }
        super.setNewData(data)
    }

}
