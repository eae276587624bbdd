/*
 * Loads a paged window-subsidy list, loads one window's detail, and submits repair-check data with
 * pictures. Each operation sets its LiveData to Loading, then runs its service request inside call
 * and feeds the outcome to that same LiveData through collectForLoadState. getWindowList and
 * getMoreWindowList share the lastTime cursor, so loading more pages only works correctly after a
 * first-page load. Before the update is sent, local pictures are compressed and uploaded, and
 * their resulting URLs replace them.
 */
package com.brasaza.gaia.window_subsidy.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.window_subsidy.model.WindowSubsidyUpdateCheckModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppHelper
import unnamed.ImageCompressor
import unnamed.PathFilter
import unnamed.WindowSubsidyApi
import unnamed.StringUtils.toGaiaException

class WindowSubsidyVM(
    private val service: WindowSubsidyApi
) : BaseViewModel() {
    fun getWindowList(
        status: String?,
        keyword: String?
    ) = launch {
        windowListState.value = LoadState.Loading
        call {
            service.getWindowSubsidyList(
                status = status,
                search = keyword
            ).also {
                // Saves the cursor from this page so the next getMoreWindowList request continues
                // after it; it becomes null when the response has no page list.
                lastTime = it.data?.pageList?.lastTime
            }
        }.collectForLoadState(windowListState)
    }

    fun getMoreWindowList(
        status: String?,
        keyword: String?
    ) = launch {
        moreWindowListState.value = LoadState.Loading
        call {
            service.getWindowSubsidyList(
                status = status,
                preTime = lastTime,
                search = keyword
            ).also {
                lastTime = it.data?.pageList?.lastTime
            }
        }.collectForLoadState(moreWindowListState)
    }

    fun getWindowDetail(windowId: String?) = launch {
        windowDetailState.value = LoadState.Loading
        call {
            // A null or blank id throws inside call, so the error reaches windowDetailState and no
            // request is made.
            if (windowId.isNullOrBlank()) {
                throw AppHelper.nullDataError
            }
            service.getWindowSubsidyDetail(id = windowId)
        }.collectForLoadState(windowDetailState)
    }

    fun updateWindowCheckInfo(
        windowId: String?,
        repairAmount: String?,
        picList: ArrayList<CommonImg>?
    ) = launch {
        updateState.value = LoadState.Loading
        call {
            val uploadedUrls: ArrayList<String> = arrayListOf()
            // Pictures are processed one at a time in list order. Local ones are compressed on the
            // IO dispatcher, with GIF paths filtered out, and then uploaded. Remote ones keep
            // their existing url.
            picList?.forEach {
                if (it.isLocal) {
                    val realPath = it.realPath
                    val imgList = withContext(Dispatchers.IO) {
                        ImageCompressor
                            .with(AppHelper.context)
                            .load(realPath)
                            .filter(GifExclusionFilter)
                            .get()
                    }
                    val uploadState = AliOssHelper.uploadPics(imgList.map {
                        it.absolutePath
                    } as ArrayList<String>)
                    // A failed upload, or one that returns no URLs, throws and aborts the whole
                    // update, so nothing is sent to the service.
                    if (uploadState is LoadState.LoadError) {
                        throw "图片上传失败，请退出页面重新上传"
                            .toGaiaException()
                    } else {
                        val urls: ArrayList<String>? = (uploadState as LoadState.Loaded).data()
                        if (urls.isNullOrEmpty()) {
                            throw "图片上传失败，请退出页面重新上传"
                                .toGaiaException()
                        } else {
                            uploadedUrls.addAll(urls)
                        }
                    }
                } else {
                    uploadedUrls.add(it.url)
                }
            }
            // Requires exactly one url per picture. For example, three pictures where a single
            // upload returned two URLs gives 4, which is not 3, so the update fails. A null
            // picList also fails here.
            if (picList == null || uploadedUrls.size != picList.size) {
                throw "图片上传失败，请退出页面重新上传"
                    .toGaiaException()
            }
            // A field is left unset when the amount is empty or no URLs were collected.
            val data = WindowSubsidyUpdateCheckModel().apply {
                if (!repairAmount.isNullOrEmpty()) {
                    this.repairAmount = repairAmount
                }
                if (uploadedUrls.isNotEmpty()) {
                    this.repairCertificate = uploadedUrls
                }
            }
            // windowId must be non-null at this point, or the !! throws.
            service.updateWindowSubsidyInfo(windowId!!, data)
        }.collectForLoadState(updateState)
    }

    val windowListState = MutableLiveData<LoadState>()
    val moreWindowListState = MutableLiveData<LoadState>()
    val windowDetailState = MutableLiveData<LoadState>()
    val updateState = MutableLiveData<LoadState>()


    // Leaves GIF images out of compression.
    private object GifExclusionFilter : PathFilter {
        override fun accept(path: String?): Boolean {
            // Null or empty paths are rejected. Other paths are accepted unless they end in
            // ".gif", in any letter case, so "a.GIF" is rejected.
            return if (path.isNullOrEmpty()) false
            else
                !path
                    .toLowerCase()
                    .endsWith(".gif")
        }

    }

    /**
     * Paging cursor shared by the first-page and next-page list requests.
     */
    private var lastTime: String? = null

    companion object
}
