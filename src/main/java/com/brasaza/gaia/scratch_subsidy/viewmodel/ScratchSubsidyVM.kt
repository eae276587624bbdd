/*
 * Loads, pages through, fetches the detail of, and updates scratch subsidy records through the
 * injected API, reporting each request on its own LiveData as Loading followed by Loaded or
 * LoadError. Each request runs inside call, and its Result branch picks which state is posted. The
 * two list requests share the lastTime cursor, so the first-page load must come before any
 * further-page load. Updating first compresses and uploads local images, then sends the collected
 * picture paths and the repair amount.
 */
package com.brasaza.gaia.scratch_subsidy.viewmodel

import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.brasaza.gaia.scratch_subsidy.model.ScratchSubsidyUpdateCheckModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.zibin.luban.CompressionPredicate
import top.zibin.luban.Luban
import unnamed.AppHelper
import unnamed.ScratchSubsidyApi
import kotlinx.coroutines.Dispatchers
import androidx.lifecycle.MutableLiveData
import unnamed.StringUtils.toGaiaException

class ScratchSubsidyVM(private val service: ScratchSubsidyApi): BaseViewModel() {

    companion object

    val scratchListState = MutableLiveData<LoadState>()

    val moreScratchListState = MutableLiveData<LoadState>()

    val detailState = MutableLiveData<LoadState>()

    val updateState = MutableLiveData<LoadState>()

    /**
     * Paging cursor, overwritten by every list response; if that response has no lastTime, the
     * cursor becomes null.
     */
    private var lastTime: String? = null

    fun getScratchList(status: String?, keyword: String?) = launch {
        scratchListState.postValue(LoadState.Loading)
        when(val result = call {
            service.getScratchSubsidyList(status = status, search = keyword)
                .apply {
                    // The cursor is captured inside call, before the result is posted, so a
                    // following getMoreScratchList reads the value from this page.
                    lastTime = this.data?.pageList?.lastTime
                }
        }) {
            is Result.Success ->{
                scratchListState.postValue(LoadState.Loaded(result.data))
            }
            is Result.Error ->{
                scratchListState.postValue(LoadState.LoadError(result.exception))
            }
        }
    }

    fun getMoreScratchList(status: String?, keyword: String?) = launch {
        moreScratchListState.postValue(LoadState.Loading)
        when(val result = call {
            // Passes the cursor from the previous page as preTime, so calling this before
            // getScratchList sends a null preTime.
            service.getScratchSubsidyList(status = status,preTime = lastTime, search = keyword)
                .apply {
                    lastTime = this.data?.pageList?.lastTime
                }
        }) {
            is Result.Success ->{
                moreScratchListState.postValue(LoadState.Loaded(result.data))
            }
            is Result.Error ->{
                moreScratchListState.postValue(LoadState.LoadError(result.exception))
            }
        }
    }

    fun getScratchDetail(id: String?) = launch {
        detailState.postValue(LoadState.Loading)
        when(val result = call {
            // A null or blank id is thrown inside call, so it is reported through detailState as
            // LoadError instead of reaching the service.
            if (id.isNullOrBlank()) throw AppHelper.nullDataError
            service.getScratchSubsidyDetail(id)
        }) {
            is Result.Success ->{
                detailState.postValue(LoadState.Loaded(result.data))
            }
            is Result.Error ->{
                detailState.postValue(LoadState.LoadError(result.exception))
            }
        }
    }

    fun updateScratchCheckInfo(id: String?, repairAmount: String?, imgList: ArrayList<CommonImg>?) = launch {
        updateState.postValue(LoadState.Loading)
        when(val result = call {
            val picPaths = arrayListOf<String>()
            // Images are processed one at a time in list order; the first failed upload throws and
            // stops the rest.
            imgList?.forEach { img ->
                if (img.isLocal) {
                    val oldPath = img.realPath
                    // Compression runs on the IO dispatcher so file work stays off the coroutine's
                    // current thread.
                    val fileList = withContext(Dispatchers.IO) {
                        Luban.with(AppHelper.context)
                            .load(oldPath)
                            .filter(GifPathFilter)
                            .get()
                    }
                    val uploadState = AliOssHelper.uploadPics(fileList.map { it.absolutePath } as ArrayList<String>)
                    // A LoadError and an empty path list both end the update with the same thrown
                    // message.
                    if (uploadState is LoadState.LoadError) {
                        throw "图片上传失败，请退出页面重新上传".toGaiaException()
                    }
                    val uploadPaths = (uploadState as LoadState.Loaded).data<ArrayList<String>>()
                    if (uploadPaths.isNullOrEmpty()) {
                        throw "图片上传失败，请退出页面重新上传".toGaiaException()
                    }
                    picPaths.addAll(uploadPaths)
                } else {
                    picPaths.add(img.url)
                }
            }
            // Each image must yield exactly one path: with 3 images where one upload returns 2
            // paths, the list holds 4, and 4 != 3 throws; a null imgList gives 0 compared with
            // null, which also throws.
            if (picPaths.size != imgList?.size) {
                throw "图片上传失败，请退出页面重新上传".toGaiaException()
            }
            val bean = ScratchSubsidyUpdateCheckModel()
            // Fields are set only for a non-empty amount or path list, otherwise they keep the
            // model's defaults.
            if (repairAmount != null && repairAmount.isNotEmpty()) {
                bean.repairAmount = repairAmount
            }
            if (picPaths.isNotEmpty()) {
                bean.repairCertificate = picPaths
            }
            service.updateScratchSubsidyInfo(id!!, bean)
        }) {
            is Result.Success ->{
                updateState.postValue(LoadState.Loaded(result.data))
            }
            is Result.Error ->{
                updateState.postValue(LoadState.LoadError(result.exception))
            }
        }
    }

    // Only non-empty, non-GIF paths are compressed
    private object GifPathFilter: CompressionPredicate {
        override fun apply(path: String?): Boolean {
            // Lower-casing first means "photo.GIF" also returns false.
            return !(path.isNullOrEmpty() || path.toLowerCase().endsWith(".gif"))
        }

    }
}
