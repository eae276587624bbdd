/*
 * Drives the arrival-info screen: it loads an existing arrival record and submits a new one, and
 * reports each through its own LiveData of LoadState. Submitting first compresses and uploads any
 * local photos off the main thread, then stores the remote URLs as the record's evidence before
 * calling the API. Both flows post Loading when the call starts, then Loaded on success or
 * LoadError with the exception.
 */
package com.brasaza.gaia.appointment.viewmodel

import com.brasaza.gaia.appointment.model.ArriveInfo
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppHelper
import unnamed.AppointmentApi
import kotlinx.coroutines.Dispatchers
import unnamed.PathFilter
import unnamed.ImageCompressor
import androidx.lifecycle.MutableLiveData
import unnamed.StringUtils.toGaiaException

class InputArriveInfoVM(private val service: AppointmentApi) : BaseViewModel()  {
    val arriveInfoState = MutableLiveData<LoadState>()//到访界面进入时获取到访信息
    val commitState = MutableLiveData<LoadState>()//提交到访信息

    fun getArriveInfo(id:Int) = launch {
        var result = call({arriveInfoState.postValue(LoadState.Loading)}) {
            service.getArriveInfo(id)

        }
        try {
            if (result is Result.Success){
                arriveInfoState.postValue(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        // The catch above can turn a Success into an Error, so this check runs after it rather
        // than as an else branch.
        if (result is Result.Error){
            arriveInfoState.postValue(LoadState.LoadError(result.exception))
        }
    }

    fun commitArriveInfo(arriveInfo: ArriveInfo,photos:List<CommonImg>) = launch {
        var result =  call({commitState.postValue(LoadState.Loading)}){
                // Remote photos keep their url and local ones are uploaded below, so 2 remote and
                // 3 local photos give 5 evidence entries.
                val uploadFiles = ArrayList<String>()//已经上传了的图片
                uploadFiles.addAll(photos.filter {  !it.isLocal}.map { it.url })
                //未上传的图片
                val unUpLoadFiles = photos.filter { it.isLocal }.map { it.realPath }
                if (!unUpLoadFiles.isNullOrEmpty()){
                    // compress off the main thread, skipping gif files
                    (withContext(Dispatchers.IO) {
                        ImageCompressor.with(AppHelper.context)
                            .load(unUpLoadFiles)
                            .filter(NotGifFilter)
                            .get()
                    }
                        .map {
                            it.absolutePath
                        } as ArrayList<String>).apply {
                            // Each upload failure below throws inside the call block, so
                            // submitArrive is not reached.
                            val loadState = AliOssHelper.uploadPics(this)
                            if (loadState is LoadState.LoadError) throw "图片上传失败，请退出页面重新上传".toGaiaException()//上传失败
                            val list = (loadState as LoadState.Loaded).data() as ArrayList<String>?
                            if (list.isNullOrEmpty()) throw "图片上传失败，请退出页面重新上传".toGaiaException()//照片为空
                            uploadFiles.addAll(list)
                            // This runs after the URLs are added; if 3 local photos yield only 2
                            // URLs, the whole commit fails.
                            if (unUpLoadFiles.size != list.size)  throw "图片上传失败，请退出页面重新上传".toGaiaException()//数量不等，重新上传
                        }

                }
                // Evidence is set only after every upload check has passed, just before
                // submitting.
                arriveInfo.evidence = uploadFiles
                service.submitArrive(arriveInfo)

        }
        try {
            if (result is Result.Success){
                commitState.postValue(LoadState.Loaded(result.data))
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if (result is Result.Error){
            commitState.postValue(LoadState.LoadError(result.exception))
        }

    }


    private object NotGifFilter : PathFilter {
        override fun accept(path: String?): Boolean {
        // Rejects null or empty paths and any path ending in .gif in any letter case, so photo.GIF
        // is excluded.
        return  (!path.isNullOrEmpty())&&  (!path.toLowerCase().endsWith(".gif"))
        }
    }

}
