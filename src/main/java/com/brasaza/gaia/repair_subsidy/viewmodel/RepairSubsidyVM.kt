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
import unnamed.dps
import unnamed.dpv
import unnamed.jf

class RepairSubsidyVM constructor(
  private val service: RepairSubsidyApi
) : BaseViewModel() {

  /**
   * Paging cursor. A first-page load replaces it and each further page advances it. It becomes
   * null when a response has no pageList.
   */
  private var lastTime: String? = null

  val listState = jf<LoadState>()

  val moreListState = jf<LoadState>()

  val detailState = jf<LoadState>()

  val updateState = jf<LoadState>()

  fun getRepairList(status: String?, keyword: String?) = launch {
    listState.a(LoadState.Loading)
    var result = safeApiCall {
      val response = service.getRepairSubsidyList(status, keyword = keyword)
      lastTime = response.data?.pageList?.lastTime
      response
    }
    // A GaiaException thrown while publishing the loaded state is turned into an error and
    // reported on the same state below.
    try {
      if (result is Result.Success) {
        listState.a(LoadState.Loaded(result.data))
      }
    } catch (e: GaiaException) {
      result = Result.Error(e)
    }
    if (result is Result.Error) {
      listState.a(LoadState.LoadError(result.exception))
    }
  }

  fun getMoreRepairList(status: String?, keyword: String?) = launch {
    moreListState.a(LoadState.Loading)
    var result = safeApiCall {
      // Continues from the cursor left by the previous load. This call depends on a prior
      // getRepairList.
      val response = service.getRepairSubsidyList(status, lastTime, keyword)
      lastTime = response.data?.pageList?.lastTime
      response
    }
    try {
      if (result is Result.Success) {
        moreListState.a(LoadState.Loaded(result.data))
      }
    } catch (e: GaiaException) {
      result = Result.Error(e)
    }
    if (result is Result.Error) {
      moreListState.a(LoadState.LoadError(result.exception))
    }
  }

  fun getRepairDetail(repairId: String?) = launch {
    detailState.a(LoadState.Loading)
    var result = safeApiCall {
      // A blank id fails inside safeApiCall, so it reaches detailState as a LoadError without any
      // request being made.
      if (repairId.isNullOrBlank()) {
        throw AppHelper.nullDataError
      }
      service.getRepairSubsidyDetail(repairId)
    }
    try {
      if (result is Result.Success) {
        detailState.a(LoadState.Loaded(result.data))
      }
    } catch (e: GaiaException) {
      result = Result.Error(e)
    }
    if (result is Result.Error) {
      detailState.a(LoadState.LoadError(result.exception))
    }
  }

  fun updateRepairCheckInfo(repairId: String?, amount: String?, images: ArrayList<CommonImg>?) = launch {
    updateState.a(LoadState.Loading)
    var result = safeApiCall {
      val listUrl: ArrayList<String> = arrayListOf()
      images.orEmpty().forEach {
        if (it.isLocal) {
          // Local images are compressed and uploaded first
          val path = it.realPath
          // Compression does file work, so it runs on the IO dispatcher.
          val compressedImages = withContext(Dispatchers.IO) {
            dpv.a(AppHelper.context)
              .a(path)
              .a(NonGifFilter)
              .a()
          }
          val newPaths = compressedImages.map { img ->
            img.absolutePath
          } as ArrayList<String>
          when (val uploadState = AliOssHelper.uploadPics(newPaths)) {
            is LoadState.LoadError -> {
              throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")
            }

            else -> {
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
      // A null list always fails here. Each image must add exactly one URL, so a local image
      // yielding several URLs also fails. An empty list passes with zero URLs.
      if (images == null || listUrl.size != images.size)
        throw StringUtils.toGaiaException("图片上传失败，请退出页面重新上传")

      val param = RepairSubsidyUpdateCheckModel().apply {
        // An empty amount or empty URL list leaves that field at the model's default.
        if (amount.isNullOrEmpty().not()) {
          repairAmount = amount
        }
        if (listUrl.isNullOrEmpty().not()) {
          repairCertificate = listUrl
        }
      }
      service.updateRepairSubsidyInfo(repairId, param)
    }
    try {
      if (result is Result.Success) {
        val data = result.data
        updateState.a(LoadState.Loaded(data))
      }
    } catch (e: GaiaException) {
      result = Result.Error(e)
    }
    if (result is Result.Error) {
      updateState.a(LoadState.LoadError(result.exception))
    }
  }

  companion object {
    private object NonGifFilter : dps {
      override fun a(s: String?): Boolean {
        // Accepts only non-empty paths whose extension isn't .gif, case-insensitively.
        return !s.isNullOrEmpty() && !s.lowercase(Locale.getDefault()).endsWith(".gif")
      }
    }
  }
}
