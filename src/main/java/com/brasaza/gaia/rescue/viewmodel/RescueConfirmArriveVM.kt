/*
 * Backs a rescue-arrival confirmation screen. Each public method starts a coroutine that runs one
 * service request through the base class's call helper and publishes Loading, Loaded or LoadError
 * on its own LiveData. getArriveAuditInfo and checkGPSTime are single lookups. confirmArrive first
 * compresses and uploads any local arrival and amount pictures, collects their remote URLs in
 * input order, builds a RescueArriveConfirmInfo and sends it to one of two endpoints. The three
 * LiveData fields are independent, so each screen section observes only its own.
 */
package com.brasaza.gaia.rescue.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.brasaza.gaia.rescue.model.RescueArriveConfirmInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ImageCompressor
import unnamed.RescueApi
import unnamed.DateUtils
import unnamed.AppHelper
import unnamed.StringUtils.toGaiaException

class RescueConfirmArriveVM(private val service: RescueApi) : BaseViewModel() {

    /**
     * Receives the outcome of getArriveAuditInfo; the two fields below follow the same Loading,
     * Loaded, LoadError cycle for their own methods.
     */
    val auditState: MutableLiveData<LoadState> = MutableLiveData()
    val gpsTimeState: MutableLiveData<LoadState> = MutableLiveData()
    val confirmState: MutableLiveData<LoadState> = MutableLiveData()

    fun getArriveAuditInfo(orderId: String) = launch {
        // The first lambda handed to call sets Loading, and the second performs the request.
        var result = call({ auditState.value = LoadState.Loading }) { service.getAuditInfo(orderId) }
        // A GaiaException raised while publishing the success value becomes an error result, so
        // the check below still reports it as LoadError.
        try {
            if(result is Result.Success)
                auditState.value = LoadState.Loaded(result.data)
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if(result is Result.Error) {
            auditState.value = LoadState.LoadError(result.exception)
        }
    }

    fun checkGPSTime(orderId: String, arriveTime: String) = launch {
        // Follows the same pattern as the audit lookup, sending the order id and the chosen
        // arrival time to the GPS arrival check.
        var result = call({ gpsTimeState.value = LoadState.Loading }) { service.checkGpsArrival(orderId, arriveTime) }
        try {
            if(result is Result.Success)
                gpsTimeState.value = LoadState.Loaded(result.data)
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if(result is Result.Error) {
            gpsTimeState.value = LoadState.LoadError(result.exception)
        }
    }

    fun confirmArrive(isMaterial: Boolean, orderId: String, isRepair: Boolean,
                      arriveTime: String, arrivePictures: ArrayList<CommonImg>?,
                      amount: String?, amountPictures: ArrayList<CommonImg>?,
                      notRepairType: String?, notRepairRemark: String?) = launch {
        // Picture uploads and the final submit all run inside this one request lambda, one picture
        // at a time, before a single result comes back.
        var result = call({ confirmState.value = LoadState.Loading }) {
            val uploadArrivePicList = ArrayList<String>()
            val uploadAmountPicList = ArrayList<String>()

            // Remote pictures keep their existing url. Local ones are compressed on the IO
            // dispatcher, uploaded, and the returned URLs are appended, so the list keeps the
            // input order.
            arrivePictures.orEmpty().forEach {
                if(it.isLocal){
                    withContext(Dispatchers.IO) {
                        ImageCompressor.with(AppHelper.context)
                            .load(it.realPath)
                            .filter {
                                // only non-empty paths that are not GIFs get compressed
                                !it.isNullOrEmpty() && !it.toLowerCase().endsWith(".gif")
                            }.get()
                    }.let {
                        val result = AliOssHelper.uploadPics(it.map { i->i.absolutePath} as ArrayList<String>)
                        // An upload error or an empty URL list aborts the whole confirmation with
                        // the same message before anything is submitted.
                        if(result is LoadState.LoadError){
                            throw "图片上传失败，请退出页面重新上传".toGaiaException()
                        }else{
                            (result as LoadState.Loaded).let { ret->
                                val data = ret.data<ArrayList<String>>()
                                if(data.isNullOrEmpty()){
                                    throw "图片上传失败，请退出页面重新上传".toGaiaException()
                                }
                                uploadArrivePicList.addAll(data)
                            }
                        }
                    }
                }else{
                    uploadArrivePicList.add(it.url)
                }
            }
            // Amount pictures go through the same compress-and-upload path, but into their own
            // list.
            amountPictures.orEmpty().forEach {
                if(it.isLocal){
                    withContext(Dispatchers.IO) {
                        ImageCompressor.with(AppHelper.context)
                            .load(it.realPath)
                            .filter {
                                // only non-empty paths that are not GIFs get compressed
                                !it.isNullOrEmpty() && !it.toLowerCase().endsWith(".gif")
                            }.get()
                    }.let {
                        val result = AliOssHelper.uploadPics(it.map { i->i.absolutePath} as ArrayList<String>)
                        if(result is LoadState.LoadError){
                            throw "图片上传失败，请退出页面重新上传".toGaiaException()
                        }else{
                            (result as LoadState.Loaded).let { ret->
                                val data = ret.data<ArrayList<String>>()
                                if(data.isNullOrEmpty()){
                                    throw "图片上传失败，请退出页面重新上传".toGaiaException()
                                }
                                uploadAmountPicList.addAll(data)
                            }
                        }
                    }
                }else{
                    uploadAmountPicList.add(it.url)
                }
            }
            // There must be exactly one URL per input picture. For example, with three arrival
            // pictures, a local one whose upload yields two URLs gives four entries, and the
            // submit is refused.
            if(!arrivePictures.isNullOrEmpty() && uploadArrivePicList.size != arrivePictures.size){
                throw "图片上传失败，请退出页面重新上传".toGaiaException()
            }
            if(!amountPictures.isNullOrEmpty() && uploadAmountPicList.size != amountPictures.size){
                throw "图片上传失败，请退出页面重新上传".toGaiaException()
            }
            val confirmInfo = RescueArriveConfirmInfo()
            confirmInfo.repair = isRepair
            // Reformats the caller's dotted date string into the pattern with time and zone that
            // the request object carries.
            confirmInfo.arriveTime = DateUtils.convertDateFormat(arriveTime,"yyyy.MM.dd","yyyy-MM-dd'T'HH:mm:ssZ")
            // Optional fields are set only when non-empty, so absent pictures, amount or reasons
            // leave the object's own defaults in place.
            if(uploadArrivePicList.isNotEmpty()){
                confirmInfo.arrivePicture = uploadArrivePicList
            }
            if(!amount.isNullOrEmpty())
                confirmInfo.amount = amount
            if(uploadAmountPicList.isNotEmpty()){
                confirmInfo.amountPicture = uploadAmountPicList
            }
            if(!notRepairType.isNullOrEmpty())
                confirmInfo.notRepairType = notRepairType!!
            if(!notRepairRemark.isNullOrEmpty())
                confirmInfo.notRepairRemark = notRepairRemark!!
            // isMaterial picks the endpoint: false confirms arrival and true submits material,
            // both with the same info object.
            if(!isMaterial) service.confirmArrival(orderId, confirmInfo) else service.submitMaterial(orderId, confirmInfo)
        }
        // As with the other methods, a GaiaException raised while publishing success is turned
        // into an error, so confirmState ends as either Loaded or LoadError.
        try {
            if(result is Result.Success){
                confirmState.value = LoadState.Loaded(result.data)
            }
        } catch (e: GaiaException) {
            result = Result.Error(e)
        }
        if(result is Result.Error) {
            confirmState.value = LoadState.LoadError(result.exception)
        }
    }

    companion object
}
