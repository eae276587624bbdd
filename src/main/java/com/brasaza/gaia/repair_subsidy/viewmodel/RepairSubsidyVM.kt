/*
 * Drives the repair subsidy screens: it loads the list page by page, loads one record's detail,
 * and submits check info along with its images. Each operation posts Loading to its own LiveData,
 * runs its request inside call, and then posts Loaded or LoadError. The two list loaders share the
 * lastTime cursor, so getMoreRepairList only continues where the most recent list response left
 * off. Before the update is sent, local images are compressed and uploaded.
 */
package com.brasaza.gaia.repair_subsidy.viewmodel

import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.Result
import com.brasaza.gaia.repair_subsidy.model.RepairSubsidyUpdateCheckModel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppHelper
import unnamed.RepairSubsidyApi
import unnamed.StringUtils
import unnamed.PathFilter
import unnamed.ImageCompressor
import androidx.lifecycle.MutableLiveData

class RepairSubsidyVM constructor(
  private val service: RepairSubsidyApi
) : BaseViewModel() {

  /**
   * Paging cursor taken from the last list response; either list loader overwrites it, and it
   * becomes null if the response carries none.
   */
  private var lastTime: String? = null

  val listState = MutableLiveData<LoadState>()

  val moreListState = MutableLiveData<LoadState>()

  val detailState = MutableLiveData<LoadState>()

  val updateState = MutableLiveData<LoadState>()

  /**
   * Sends no cursor, so the list restarts from the beginning and lastTime is reset to the new
   * response's value.
   */
  fun getRepairList(status: String?, keyword: String?) = launch {
    listState.postValue(LoadState.Loading)
    var result = call {
      val response = service.getRepairSubsidyList(status, search = keyword)
      lastTime = response.data?.pageList?.lastTime
      response
    }
    // A GaiaException thrown while posting the result is turned into a Result.Error and reported
    // as a LoadError.
    try {
      if (result is Result.Success) {
        listState.postValue(LoadState.Loaded(result.data))
      }
    } catch (e: GaiaException) {
      result = Result.Error(e)
    }
    if (result is Result.Error) {
      listState.postValue(LoadState.LoadError(result.exception))
    }
  }

  /**
   * Sends the stored lastTime, so this should follow getRepairList with the same status and
   * keyword; each successful call moves the cursor one page forward.
   */
  fun getMoreRepairList(status: String?, keyword: String?) = launch {
    moreListState.postValue(LoadState.Loading)
    var result = call {
      val response = service.getRepairSubsidyList(status, lastTime, keyword)
      lastTime = response.data?.pageList?.lastTime
      response
    }
    try {
      if (result is Result.Success) {
        moreListState.postValue(LoadState.Loaded(result.data))
      }
    } catch (e: GaiaException) {
      result = Result.Error(e)
    }
    if (result is Result.Error) {
      moreListState.postValue(LoadState.LoadError(result.exception))
    }
  }

  fun getRepairDetail(repairId: String?) = launch {
    detailState.postValue(LoadState.Loading)
    var result = call {
      // A blank id fails inside call, so it reaches detailState as a LoadError without any
      // request being made.
      if (repairId.isNullOrBlank()) {
        throw AppHelper.nullDataError
      }
      service.getRepairSubsidyDetail(repairId)
    }
    try {
      if (result is Result.Success) {
        detailState.postValue(LoadState.Loaded(result.data))
      }
    } catch (e: GaiaException) {
      result = Result.Error(e)
    }
    if (result is Result.Error) {
      detailState.postValue(LoadState.LoadError(result.exception))
    }
  }

  /**
   * Builds one URL list in the same order as images: remote images add their url, and local ones
   * add whatever the upload returns; the update request is only sent once every image is resolved.
   */
  fun updateRepairCheckInfo(repairId: String?, amount: String?, images: ArrayList<CommonImg>?) = launch {
    updateState.postValue(LoadState.Loading)
    var result = call {
      val listUrl: ArrayList<String> = arrayListOf()
      images.orEmpty().forEach {
        if (it.isLocal) {
          // Local images are compressed and uploaded first
          val path = it.realPath
          // Compression runs on the IO dispatcher, and NonGifFilter excludes GIF paths.
          val compressedImages = withContext(Dispatchers.IO) {
            ImageCompressor.with(AppHelper.context)
              .load(path)
              .filter(NonGifFilter)
              .get()
          }
          val newPaths = compressedImages.map { img ->
            img.absolutePath
          } as ArrayList<String>
          when (val uploadState = AliOssHelper.uploadPics(newPaths)) {
            is LoadState.LoadError -> {
              throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
            }

            else -> {
              // Any state other than LoadError is assumed to be Loaded.
              val uploadedUrls = (uploadState as LoadState.Loaded).data() as ArrayList<String>?
              if (uploadedUrls.isNullOrEmpty()) {
                throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
              } else {
                listUrl.addAll(uploadedUrls)
              }
            }
          }
        } else listUrl.add(it.url)
      }
      // Each image must produce exactly one URL; for example, two images that yield three URLs
      // fail here. A null images list also fails, even though the loop above treated it as empty.
      if (images == null || listUrl.size != images.size)
        throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")

      // An empty amount or an empty URL list leaves the matching field unset.
      val param = RepairSubsidyUpdateCheckModel().apply {
        if (amount.isNullOrEmpty().not()) {
          repairAmount = amount
        }
        if (listUrl.isNullOrEmpty().not()) {
          repairCertificate = listUrl
        }
      }
      service.updateRepairSubsidyInfo(repairId!!, param)
    }
    // Same result handling as the loaders, posting to updateState.
    try {
      if (result is Result.Success) {
        val data = result.data
        updateState.postValue(LoadState.Loaded(data))
      }
    } catch (e: GaiaException) {
      result = Result.Error(e)
    }
    if (result is Result.Error) {
      updateState.postValue(LoadState.LoadError(result.exception))
    }
  }

  companion object {
    /**
     * Accepts only non-empty paths that do not end in .gif, ignoring case, so "A.GIF" is rejected.
     */
    private object NonGifFilter : PathFilter {
      override fun accept(s: String?): Boolean {
        return !s.isNullOrEmpty() && !s.lowercase(Locale.getDefault()).endsWith(".gif")
      }
    }
  }
}
