/*
 * Drives the step subsidy screens. Each public method sets its own LiveData to Loading, runs a
 * service request inside call, and then posts Loaded with the result data or LoadError with the
 * exception. List paging shares the lastTime cursor, so getStepList must run before
 * getMoreStepList. The update path first compresses and uploads local images, then sends the model
 * with the collected image URLs.
 */
package com.brasaza.gaia.step_subsidy.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.brasaza.gaia.step_subsidy.model.StepSubsidyUpdateCheckModel

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AppHelper
import unnamed.StringUtils
import unnamed.TravelSubsidyApi
import kotlinx.coroutines.Dispatchers
import unnamed.PathFilter
import unnamed.ImageCompressor

class StepSubsidyVM(private val service: TravelSubsidyApi) : BaseViewModel() {

    companion object

    val listState = MutableLiveData<LoadState>()

    /**
     * Cursor rewritten after every list response from data.pageList.lastTime; a response without
     * it resets this to null.
     */
    private var lastTime: String? = null // 最后一个记录的唯一标识，下一次请求使用

    /**
     * Starts a fresh list: no cursor is passed, and the returned cursor replaces the stored one.
     */
    fun getStepList(status: String?, keyword: String?) = launch {
        listState.value = LoadState.Loading

        val res = call {
            service.getStepSubsidyList(status, search = keyword)
                .also {
                    // Runs inside the call block, so the cursor is stored before the state is
                    // posted.
                    lastTime = it.data?.pageList?.lastTime
                }
        }

        when (res) {
            is Result.Success -> listState.value = LoadState.Loaded(res.data)
            is Result.Error -> listState.value = LoadState.LoadError(res.exception)
        }

    }


    val moreListState = MutableLiveData<LoadState>()
    /**
     * Fetches the next page from the stored cursor and reports through a separate state, so the
     * screen can tell a page load apart from a fresh load.
     */
    fun getMoreStepList(status: String?, keyword: String?) = launch {
        moreListState.value = LoadState.Loading

        val res = call {
            service.getStepSubsidyList(status, lastTime, keyword)
                .also {
                    lastTime = it.data?.pageList?.lastTime
                }
        }

        when (res) {
            is Result.Success -> moreListState.value = LoadState.Loaded(res.data)
            is Result.Error -> moreListState.value = LoadState.LoadError(res.exception)
        }

    }


    val detailState = MutableLiveData<LoadState>()
    /**
     * 步测行补申请详情
     */
    fun getStepDetail(id: String?) = launch {
        detailState.value = LoadState.Loading

        val res = call {
            // A null or blank id is thrown inside call instead of sending a request.
            if (id.isNullOrBlank()) {
                throw AppHelper.nullDataError
            }

            service.getTravelSubsidyDetail(id)
        }

        when (res) {
            is Result.Success -> detailState.value = LoadState.Loaded(res.data)
            is Result.Error -> detailState.value = LoadState.LoadError(res.exception)
        }

    }


    val canUpdateState = MutableLiveData<LoadState>()
    /**
     * 校验修改步测行补是否可办理
     */
    fun checkStepSubsidyCanUpdate(vin: String?, enterTime: String?, outTime: String?, id: String?) = launch {
        canUpdateState.value = LoadState.Loading

        val res = call {
            if (vin.isNullOrBlank()) {
                throw AppHelper.nullDataError
            }

            // vin is checked above; a null enterTime, outTime or id fails here through the
            // non-null assertions, still inside call.
            service.checkTravelApply(vin, enterTime!!, outTime!!, id!!)
        }

        when (res) {
            is Result.Success -> canUpdateState.value = LoadState.Loaded(res.data)
            is Result.Error -> canUpdateState.value = LoadState.LoadError(res.exception)
        }

    }


    val subsidyAmountState = MutableLiveData<LoadState>()
    /**
     * 计算补贴金额
     */
    fun calculateSubsidyAmount(id: String?, subsidyDays: String?) = launch {
        subsidyAmountState.value = LoadState.Loading

        val res = call {
            if (id.isNullOrBlank()) {
                throw AppHelper.nullDataError
            }
            // subsidyDays is asserted non-null, so a null value fails before any request is sent.
            service.calcTravelSubsidy(id, subsidyDays!!)
        }

        when(res) {
            is Result.Success -> subsidyAmountState.value = LoadState.Loaded(res.data)
            is Result.Error -> subsidyAmountState.value = LoadState.LoadError(res.exception)
        }
    }


    val updateCheckState = MutableLiveData<LoadState>()
    /**
     * 更新步测行补
     */
    fun updateStepCheckInfo(id: String?, bean: StepSubsidyUpdateCheckModel?, urlList: ArrayList<CommonImg>?) = launch {
        updateCheckState.value = LoadState.Loading

        val res = call {
            val uploadedUrlList = arrayListOf<String>()

            urlList?.forEach { img ->
                if (img.isLocal) {
                    val filePath = img.realPath
                    val fileList = withContext(Dispatchers.IO) {
                        // 压缩图片
                        ImageCompressor.with(AppHelper.context)
                                .load(filePath)
                                .filter(NotGifFilter)
                                .get()
                    }

                    // The compressed files of one local image are uploaded together; an error or
                    // an empty result aborts the whole update with the same message.
                    val fileUploadRes = AliOssHelper.uploadPics(fileList.map { it.absolutePath } as ArrayList<String>)
                    if (fileUploadRes is LoadState.LoadError) {
                        throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                    }

                    val urlListUploaded = (fileUploadRes as LoadState.Loaded).data() as ArrayList<String>?
                    if (urlListUploaded == null || urlListUploaded.isEmpty()) {
                        throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                    }

                    uploadedUrlList.addAll(urlListUploaded)
                } else {
                    uploadedUrlList.add(img.url)
                }
            }

            // Checks that one URL came back per image, so two local images and one remote image
            // must give three URLs. A null urlList compares 0 with null and also throws.
            if (uploadedUrlList.size != urlList?.size) {
                throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
            }

            // With no images, the model keeps its existing repairCertificate.
            if(uploadedUrlList.isNotEmpty()) {
                bean?.repairCertificate = uploadedUrlList
            }

            // id and bean are asserted non-null just before the request.
            service.updateTravelSubsidyInfo(id!!, bean!!)
        }

        when(res) {
            is Result.Success -> updateCheckState.value = LoadState.Loaded(res.data)
            is Result.Error -> updateCheckState.value = LoadState.LoadError(res.exception)
        }
    }


    /**
     * Keeps GIF files out of compression.
     */
    private object NotGifFilter : PathFilter {
        override fun accept(path: String?): Boolean {
            // Rejects null or empty paths and any path ending in .gif in any letter case, such as
            // "a.GIF".
            return !(path.isNullOrEmpty() || path.toLowerCase().endsWith(".gif"))
        }
    }

}
