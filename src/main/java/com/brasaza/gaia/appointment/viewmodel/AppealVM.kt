/*
 * Loads an appeal for an order and submits an appeal with photo evidence, publishing each step
 * through two LiveData load states. Both methods launch a coroutine and route the work through
 * call, setting Loading first and then Loaded or LoadError from the result. Submission splits
 * photos into remote URLs and local files; local files are compressed off the main thread and
 * uploaded, and their returned URLs are appended before the appeal is sent. Upload failures
 * surface with their own message, while any other failure is reported as a generic submit error.
 */
package com.brasaza.gaia.appointment.viewmodel

import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onError
import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.AppealInfo
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppHelper
import unnamed.AppointmentApi
import unnamed.ImageCompressor
import unnamed.StringUtils

class AppealVM(private val service: AppointmentApi) : BaseViewModel() {

    val appealState = MutableLiveData<LoadState>()
    val commitState = MutableLiveData<LoadState>()

    fun getAppealInfo(orderId: Int) = launch {
        call({
            appealState.value = LoadState.Loading
        }) {
            service.getAppeal(orderId)
        }.onSuccess {
            appealState.value = LoadState.Loaded(it)
        }.onError {
            appealState.value = LoadState.LoadError(it)
        }
    }

    fun commitAppeal(appeal: AppealInfo, photos: List<CommonImg>): Job {
        return launch {
            call({
                commitState.value = LoadState.Loading
            }) {
                // Photos that are already remote keep their URLs and come first in the evidence
                // list, ahead of newly uploaded ones.
                val photoRemoteUrls = arrayListOf<String>().apply {
                    addAll(photos.filter { !it.isLocal }.map { it.url })
                }
                photos.filter { it.isLocal }.map {
                    // Local photos use realPath, falling back to url via
                    // StringUtils.valueOrFallback.
                    StringUtils.valueOrFallback(it.realPath, it.url)
                }.let { pics ->
                    if (pics.isNotEmpty()) {
                        val compressImgs = withContext(Dispatchers.IO) {
                            // 压缩图片
                            ImageCompressor
                                .with(AppHelper.context)
                                .load(pics)
                                .filter {
                                    // Null, empty and GIF paths are dropped before compression,
                                    // matched case-insensitively, so GIFs are neither compressed
                                    // nor uploaded.
                                    if (it.isNullOrEmpty() || it.toLowerCase()
                                            .endsWith(".gif")
                                    ) return@filter false
                                    return@filter true
                                }
                                .get()
                        }.map {
                            it.absolutePath
                        }
                        // 上传图片
                        val rs = AliOssHelper.uploadPics(compressImgs as ArrayList<String>)
                        if (rs is LoadState.LoadError)
                            throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                        val uploadedUrls = (rs as LoadState.Loaded).data() as ArrayList<String>?
                        if (uploadedUrls.isNullOrEmpty())
                            throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                        // Each local path must yield one URL; for example, 3 local photos that
                        // return 2 URLs fail the whole submission.
                        if (pics.size != uploadedUrls.size)
                            throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                        // 添加网络图片路径
                        photoRemoteUrls.addAll(uploadedUrls)
                    }
                }
                appeal.evidence = photoRemoteUrls
                service.submitAppeal(appeal)
            }.onSuccess {
                commitState.value = LoadState.Loaded(it)
            }.onError {
                // Only the exact upload-failure message passes through unchanged; any other error
                // is replaced by the generic retry message.
                commitState.value =
                    if (it.message == "图片上传失败，请退出页面重新上传") LoadState.LoadError(it) else
                        LoadState.LoadError(
                            StringUtils.toGaiaException("提交失败，请稍后重试")
                        )
            }
        }
    }


}
