/*
 * Submits a rescue omission record with its photos and reports progress through loadState. Local
 * photos are compressed off the main thread and uploaded via AliOssHelper. The returned URLs are
 * merged with the already-remote ones into para["picture"] before the create or update request is
 * sent. Failures inside the call block surface as a Result.Error and end as LoadState.LoadError.
 */
package com.brasaza.gaia.rescue.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.RescueApi
import unnamed.StringUtils
import unnamed.AppHelper
import unnamed.ImageCompressor

class AddRescueOmitVM(private val service: RescueApi) : BaseViewModel() {
    val loadState: MutableLiveData<LoadState> = MutableLiveData()

    /**
     * Writes into the caller's para map. A null or blank id creates a new record; otherwise the
     * record with that id is updated.
     */
    fun addRescueOmit(photos: List<CommonImg>, para: HashMap<String, Any>, id: String?): Job {
        return launch {
            loadState.value = LoadState.Loading
            var result = call {

                // 本地地址图片
                val locallyUris =
                    photos.filter {
                        it.isLocal && !StringUtils.valueOrFallback(
                            it.realPath,
                            it.url
                        ).isNullOrBlank()
                    }
                        .map { StringUtils.valueOrFallback(it.realPath, it.url) }
                // 上传到服务器成功的图片网络地址
                val remoteUrls =
                    photos.filter { !it.isLocal && !it.url.isBlank() }
                        .map { it.url }
                // With no local photos, picture is set only when remote URLs exist, so an empty
                // photo list leaves para without that key from this method.
                if (locallyUris.isEmpty()) {
                    if (remoteUrls.isNotEmpty()) {
                        para["picture"] = remoteUrls
                    }
                } else {
                    // 压缩本地图片，跳过 gif
                    val imgs = withContext(Dispatchers.IO) {
                        ImageCompressor.with(AppHelper.context).load(locallyUris).filter {
                            !it.isNullOrEmpty() && !it.toLowerCase().endsWith(".gif")
                        }.get()
                    }.map { it.absolutePath } as ArrayList<String>
                    var result = AliOssHelper.uploadPics(imgs)
                    if (result is LoadState.LoadError) {
                        throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                    }
                    val urls: ArrayList<String>? = (result as LoadState.Loaded).data()
                    if (urls.isNullOrEmpty()) throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                    // Uploaded URLs come first, then the remote ones in their original order. For
                    // example, 2 local and 1 remote photo must yield 3 URLs here, or the size
                    // check after the assignment throws.
                    urls.addAll(remoteUrls)
                    para["picture"] = urls
                    // 如果本地地址完成上传网络地址和原本的不一致说明上传失败
                    if (locallyUris.size + remoteUrls.size != urls.size) throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
                }
                if (id.isNullOrBlank()) service.createOmission(para) else service.updateOmission(
                    id,
                    para
                )
            }
            // A GaiaException raised while publishing the success state is turned into an Error,
            // so it still reaches loadState.
            try {
                if (result is Result.Success) {
                    loadState.value = LoadState.Loaded(result.data)
                }
            } catch (e: GaiaException) {
                result = Result.Error(e)
            }
            // Handles both errors returned from call and the one caught just above.
            if (result is Result.Error) {
                loadState.value = LoadState.LoadError(result.exception)
            }
        }
    }

}
