/*
 * Drives a list screen, its further pages, one item's detail and an update that carries images.
 * Each action sets its own LiveData to Loading, runs the request inside call, then posts Loaded or
 * LoadError from onSuccess or onError. Paging shares the lastTime cursor: getFixList sets it from
 * the first page and getMoreFixList sends it and replaces it, so getFixList must run first. The
 * update compresses and uploads local images, then sends the collected URLs.
 */
package com.brasaza.gaia.fix_subsidy.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.fix_subsidy.model.FixSubsidyUpdateCheckModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppHelper
import unnamed.FixSubsidyApi
import unnamed.ImageCompressor
import unnamed.StringUtils.toGaiaException

class FixSubsidyVM(private val service: FixSubsidyApi) : BaseViewModel() {

    /**
     * Paging cursor taken from the latest list response; null before the first load or when a
     * response carries none.
     */
    private var lastTime: String? = null
    val fixListState = MutableLiveData<LoadState>()
    val moreFixListState = MutableLiveData<LoadState>()
    val fixDetailState = MutableLiveData<LoadState>()
    val updateCheckState = MutableLiveData<LoadState>()

    fun getFixList(applyStatus: String?, keyword: String?): Job = launch {
        fixListState.value = LoadState.Loading
        call {
            // No cursor is passed, so this always asks for the first page; keyword goes by name to
            // skip the cursor parameter.
            val data = service.getFixSubsidyList(applyStatus, search = keyword)
            lastTime = data.data?.pageList?.lastTime
            data
        }.onSuccess {
            fixListState.value = LoadState.Loaded(it)
        }.onError {
            fixListState.value = LoadState.LoadError(it)
        }
    }

    fun getMoreFixList(applyStatus: String?, keyword: String?): Job = launch {
        moreFixListState.value = LoadState.Loading
        call {
            // Sends the cursor from the previous load; if getFixList has not run yet, the cursor
            // is still null and is passed as is.
            val data = service.getFixSubsidyList(applyStatus, lastTime, keyword)
            lastTime = data.data?.pageList?.lastTime
            data
        }.onSuccess {
            moreFixListState.value = LoadState.Loaded(it)
        }.onError {
            moreFixListState.value = LoadState.LoadError(it)
        }
    }

    fun getFixDetail(id: String?): Job = launch {
        fixDetailState.value = LoadState.Loading
        call {
            // Thrown inside call, so a null or blank id ends as LoadError on fixDetailState and no
            // request is made.
            if (id.isNullOrBlank()) throw AppHelper.nullDataError
            service.getFixDetail(id)
        }.onSuccess {
            fixDetailState.value = LoadState.Loaded(it)
        }.onError {
            fixDetailState.value = LoadState.LoadError(it)
        }
    }

    fun updateFixCheckInfo(id: String?, amount: String?, uploadImgs: ArrayList<CommonImg>?): Job = launch {
        updateCheckState.value = LoadState.Loading
        call {
            val imgPaths = ArrayList<String>()
            // A null list fails the whole update before any upload starts.
            if (uploadImgs == null) throw "图片上传失败，请退出页面重新上传".toGaiaException()
            // Local images are compressed and uploaded; remote ones keep their URL
            uploadImgs.forEach {
                if (it.isLocal) {
                    val filePath = it.realPath
                    val files = withContext(Dispatchers.IO) {
                        ImageCompressor.with(AppHelper.context).load(filePath).filter(NonGifFilter).get()
                    }.map { file -> file.absolutePath } as ArrayList<String>
                    val uploadResult = AliOssHelper.uploadPics(files)
                    // Local images are uploaded one at a time, so the first failed or empty upload
                    // stops the loop and leaves earlier uploads already sent.
                    if (uploadResult is LoadState.LoadError) {
                        throw "图片上传失败，请退出页面重新上传".toGaiaException()
                    } else {
                        val paths = (uploadResult as LoadState.Loaded).data<ArrayList<String>>()
                        if (paths.isNullOrEmpty()) throw "图片上传失败，请退出页面重新上传".toGaiaException()
                        else imgPaths.addAll(paths)
                    }
                } else
                    imgPaths.add(it.url)
            }
            // One path per image is required: two images where one upload returns two paths give 3
            // against 2 and fail the update.
            if (imgPaths.size != uploadImgs.size) throw "图片上传失败，请退出页面重新上传".toGaiaException()
            val params = FixSubsidyUpdateCheckModel().apply {
                // An empty amount or no images leave those fields at the model's defaults.
                if (!amount.isNullOrEmpty()) repairAmount = amount
                if (imgPaths.isNotEmpty()) repairCertificate = imgPaths
            }
            service.updateFixCheckInfo(id!!, params)
        }.onSuccess {
            updateCheckState.value = LoadState.Loaded(it)
        }.onError {
            updateCheckState.value = LoadState.LoadError(it)
        }
    }

    companion object

}
