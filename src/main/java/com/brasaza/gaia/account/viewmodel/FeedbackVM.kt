/*
 * Backs the feedback screens by loading the issue types, submitting a feedback with optional
 * photos, and paging through the user's past feedbacks. Each public method launches a coroutine
 * and runs its work inside call to get a Result. It then publishes Loading, Loaded or LoadError on
 * its own LiveData: issueTypeState, feedbackState or listState. Submission compresses local images
 * on the IO dispatcher and uploads them before sending the request. The list keeps a time cursor
 * between calls.
 */
package com.brasaza.gaia.account.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.account.model.AddFeedback
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.GaiaResponse
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AccountApi
import unnamed.AppHelper
import unnamed.ImageCompressor
import unnamed.StringUtils.toGaiaException

class FeedbackVM(private val service: AccountApi) : BaseViewModel() {

    val issueTypeState = MutableLiveData<LoadState>()//问题类型
    val feedbackState = MutableLiveData<LoadState>()//反馈状态
    val listState = MutableLiveData<LoadState>()
    // Paging cursor: time of the last loaded feedback
    private var lastTime: String? = null
    fun getIssueType() = launch {
        issueTypeState.value = LoadState.Loading
        var response = call { service.getFeedbackTypes() }
        // A GaiaException thrown while publishing the loaded data becomes an Error here, so it
        // still reaches issueTypeState as LoadError.
        try {
            if (response is Result.Success) {
                issueTypeState.value = LoadState.Loaded(response.data)
            }
        } catch (e: GaiaException) {
            response = Result.Error(e)
        }
        if (response is Result.Error) {
            issueTypeState.value = LoadState.LoadError(response.exception)
        }
    }

    fun feedback(feedback: AddFeedback, photos: ArrayList<CommonImg>) = launch {
        var response = call {
            // These checks run before Loading is posted, so a missing type or empty content yields
            // LoadError with no Loading state before it.
            if (feedback.typeId == null) {
                throw "请选择问题类型".toGaiaException()
            }
            if (feedback.content.isNullOrEmpty()) {
                throw "请填写反馈内容".toGaiaException()
            }
            feedbackState.value = LoadState.Loading
            // Only photos still on the device are uploaded, and the realPath of each local entry
            // is what gets compressed.
            val localPhotos = photos.filter { it.isLocal }.map { it.realPath }
            if (localPhotos.isNotEmpty()) {
                val compressPicPaths = withContext(Dispatchers.IO) {
                    ImageCompressor.with(AppHelper.context)
                        .load(localPhotos)
                        .filter(NonGifPathFilter)
                        .get()
                }.map { it.absolutePath } as ArrayList<String>
                val ossResponse = AliOssHelper.uploadPics(
                    compressPicPaths,
                    true,
                    "feedback"
                )
                if (ossResponse is LoadState.LoadError) {
                    throw "图片上传失败，请退出页面重新上传".toGaiaException()
                }
                val ossData = (ossResponse as LoadState.Loaded).data() as ArrayList<String>?
                if (ossData.isNullOrEmpty()) {
                    throw "图片上传失败，请退出页面重新上传".toGaiaException()
                }
                // Each local photo must map to exactly one uploaded URL. For example, 3 local
                // photos that come back as 2 URLs abort the submission.
                if (localPhotos.size != ossData.size) {
                    throw "图片上传失败，请退出页面重新上传".toGaiaException()
                }
                // pictures is replaced by the uploaded URLs alone, and photos that are not local
                // add nothing here.
                feedback.pictures = ossData
            }
            service.submitFeedback(feedback)
        }
        try {
            if (response is Result.Success) {
                feedbackState.value = LoadState.Loaded(response.data)
            }
        } catch (e: GaiaException) {
            response = Result.Error(e)
        }
        if (response is Result.Error) {
            feedbackState.value = LoadState.LoadError(response.exception)
        }
    }

    fun getFeedbackList(loadMore: Boolean) = launch {
        listState.value = LoadState.Loading
        var response = call {
            // A fresh load clears the cursor, so the request below is sent without preTime.
            if (!loadMore) {
                this@FeedbackVM.lastTime = null
            }
            val params = HashMap<String, Any>()
            params["pageSize"] = 10
            val preTime = this@FeedbackVM.lastTime
            if (preTime != null) {
                params["preTime"] = preTime
            }

            val pageList = service.getMyFeedbacks(params).unwrap()
            // This is the cursor for the next loadMore call. A null page leaves it null, so the
            // following call is sent without preTime again.
            this@FeedbackVM.lastTime = pageList?.lastTime
            // The already unwrapped page is wrapped again in a GaiaResponse so that call can hand
            // it back as the Result data.
            GaiaResponse(0, pageList)
        }
        try {
            if (response is Result.Success) {
                listState.value = LoadState.Loaded(response.data)
            }
        } catch (e: GaiaException) {
            response = Result.Error(e)
        }
        if (response is Result.Error) {
            listState.value = LoadState.LoadError(response.exception)
        }
    }
}
