/*
 * Loads an order's arrival-audit info and submits an arrival confirmation, reporting each call's
 * progress as LoadState on its own MutableLiveData. For confirmation, photos that already have a
 * remote url are kept as they are. Local photos are first compressed on the IO dispatcher through
 * NonGifFilter, then uploaded with AliOssHelper. The request is posted only after that, carrying
 * the combined URL list. In each call, Loading is posted from the first lambda given to call, and
 * the outcome then becomes Loaded or LoadError.
 */
package com.brasaza.gaia.appointment.viewmodel

import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.core.net.onError
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppointmentApi
import unnamed.AppHelper
import unnamed.StringUtils
import kotlinx.coroutines.Dispatchers
import unnamed.PathFilter
import unnamed.ImageCompressor
import androidx.lifecycle.MutableLiveData

/**
 * 到店确认VM
 */
class ConfirmArriveVM(private val service: AppointmentApi) : BaseViewModel() {


    val arriveAuditState = MutableLiveData<LoadState>()
    fun getArriveAuditInfo(orderId: Int) = launch {
        val result = call(
            {
                arriveAuditState.postValue(LoadState.Loading)
            }
        ) {
            service.getArriveAuditInfo(orderId)
        }
        result.onSuccess {
            arriveAuditState.postValue(LoadState.Loaded(it))
        }.onError {
            arriveAuditState.postValue(LoadState.LoadError(it))
        }
    }

    val confirmState = MutableLiveData<LoadState>()

    fun confirmArrive(orderId: Int, arriveTime: String, maintenanceState: Int?, photos: ArrayList<CommonImg>) =
        launch {
            val result = call(
                {
                    confirmState.postValue(LoadState.Loading)
                }
            ) {
                // An empty photo list throws inside the call block, so it is rejected before any
                // compression, upload or request.
                if (photos.isEmpty()) {
                    throw StringUtils.toGaiaException("到店凭证不能为空")
                }
                val evidenceList = arrayListOf<String>()

                // Photos not marked local go into the evidence list by their existing url, ahead
                // of any newly uploaded URLs.
                evidenceList.addAll(photos.filter {
                    !it.isLocal
                }.map {
                    return@map it.url
                })

                //先上传图片
                val localPaths =
                    photos.filter {
                        it.isLocal
                    }.map {
                        return@map it.realPath
                    }
                // Compression and upload happen only if at least one local photo exists; for
                // example, two remote photos and no local ones send just those two URLs.
                if (localPaths.isNotEmpty()) {
                    val outpath =
                        withContext(Dispatchers.IO) {
                            ImageCompressor.with(AppHelper.context)
                                .load(localPaths)
                                .filter(NonGifFilter)
                                .get()
                        }.map {
                            it.absolutePath
                        } as ArrayList<String>

                    val uploadResult = AliOssHelper.uploadPics(outpath)


                    if (uploadResult is LoadState.LoadError) {
                        throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                    } else {
                        val picUrls = (uploadResult as LoadState.Loaded).data<ArrayList<String>>()

                        // The upload counts as complete only when it returns one URL per local
                        // path; for example, three local photos with two URLs back throws, so a
                        // partial evidence list is never sent.
                        if (picUrls.isNullOrEmpty()) {
                            throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                        } else if (localPaths.size != picUrls.size) {
                            throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                        } else {
                            evidenceList.addAll(picUrls)
                            //到这里已经证明全部上传成功
                        }
                    }
                }

                // state is always sent as 3, while maintenanceState may be null.
                val params = hashMapOf<String, Any?>().apply {
                    put("state", 3)
                    put("orderId", orderId)
                    put("arriveTime", arriveTime)
                    put("maintenanceState", maintenanceState)
                    put("evidence", evidenceList)
                }
                service.confirmArrive(params)
            }

            result.onSuccess {
                confirmState.postValue(LoadState.Loaded(it))
            }.onError {
                confirmState.postValue(LoadState.LoadError(it))
            }
        }


    // Lets only non-empty, non-GIF paths through to compression
    private object NonGifFilter : PathFilter {
        /**
         * Lowercasing first makes ".GIF" match as well; null or empty paths are never accepted.
         */
        override fun accept(path: String?) = !path.isNullOrEmpty() && !path.toLowerCase().endsWith(".gif")

    }
}
