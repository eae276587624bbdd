/*
 * Loads a paged list of discount subsidies, loads one subsidy by id, and submits a repair amount
 * with repair-certificate images. Each action launches a coroutine, sets its own LiveData to
 * Loading, runs the request through call, and posts Loaded or LoadError. The list and load-more
 * requests share lastTime. The first list call sets lastTime from the response. Each load-more
 * sends it as preTime and then replaces it, so load-more depends on an earlier list call. An
 * update compresses and uploads local images before sending their URLs with the amount.
 */
package com.brasaza.gaia.discount_subsidy.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseViewModel
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.net.onFailure
import com.brasaza.gaia.core.net.onSuccess
import com.brasaza.gaia.discount_subsidy.model.DiscountSubsidyUpdateCheckModel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppHelper
import unnamed.DiscountSubsidyApi
import unnamed.ImageCompressor
import unnamed.StringUtils

class DiscountSubsidyVM(private val service: DiscountSubsidyApi) : BaseViewModel() {

  /** 积分券列表返回 */
  private val listState = MutableLiveData<LoadState>()
  fun listState(): MutableLiveData<LoadState> = listState

  /** 积分券列表加载更多返回 */
  private val moreListState = MutableLiveData<LoadState>()
  fun moreListState(): MutableLiveData<LoadState> = moreListState

  /** 根据ID获取积分券详情返回 */
  private val detailState = MutableLiveData<LoadState>()
  fun detailState(): MutableLiveData<LoadState> = detailState

  /** 积分券上传维修凭证或修改维修金额信息 */
  private val updateState = MutableLiveData<LoadState>()
  fun updateState(): MutableLiveData<LoadState> = updateState

  /** 上一次积分券返回的lastTime */
  private var lastTime: String? = null

  /** 获取积分券列表 */
  fun getDiscountList(status: String?, keyword: String?) =
    launch {
      listState.value = LoadState.Loading
      call {
        val result =
          service.getDiscountSubsidyList(
            status = status,
            search = keyword
          )
        // Saves the cursor from the first page. It is null when the response has no page list, so
        // the next load-more then sends no preTime.
        lastTime = result.data?.pageList?.lastTime
        result
      }
        .onSuccess { listState.value = LoadState.Loaded(it) }
        .onFailure { listState.value = LoadState.LoadError(it) }
    }

  /** 获取更多积分券列表 */
  fun getMoreDiscountList(status: String?, keyword: String?) =
    launch {
      moreListState.value = LoadState.Loading
      call {
        // Same request as the first page, plus the saved cursor as preTime, so the response
        // continues after the previous page.
        val result =
          service.getDiscountSubsidyList(
            status = status,
            preTime = lastTime,
            search = keyword
          )
        // Moves the cursor forward for the next load-more call.
        lastTime = result.data?.pageList?.lastTime
        result
      }
        .onSuccess { moreListState.value = LoadState.Loaded(it) }
        .onFailure { moreListState.value = LoadState.LoadError(it) }
    }

  /** 根据ID获取积分券详情 */
  fun getDiscountDetail(discountId: String?) =
    launch {
      detailState.value = LoadState.Loading
      call {
        // A null or blank id fails before any request is made, and the failure is posted to
        // detailState.
        if (discountId.isNullOrBlank()) throw AppHelper.nullDataError
        service.getDiscountDetail(discountId)
      }
        .onSuccess { detailState.value = LoadState.Loaded(it) }
        .onFailure { detailState.value = LoadState.LoadError(it) }
    }

  /** 积分券上传维修凭证或修改维修金额 */
  fun updateDiscountCheckInfo(
    discountId: String?,
    repairAmount: String?,
    imgUploadInfo: ArrayList<CommonImg>?,
  ) =
    launch {
      updateState.value = LoadState.Loading
      call {
        // A missing image list aborts the update with a fixed message before anything is uploaded.
        if (imgUploadInfo == null)
          throw StringUtils
            .toGaiaException("图片上传失败，请退出页面重新上传")
        val imgList = ArrayList<String?>()
        imgUploadInfo.forEach {
          // Local images are compressed and uploaded, and their returned URLs are collected.
          // Remote images keep their existing url.
          if (it.isLocal) {
            // Compress the local picture off the main thread, skipping GIFs
            val newImgPath =
              withContext(Dispatchers.IO) {
                // Compression runs on the IO dispatcher. The filter drops empty paths and any path
                // ending in .gif, whatever its case.
                ImageCompressor.with(AppHelper.context)
                  .load(it.realPath)
                  .filter { path ->
                    !(path.isNullOrEmpty() || path.lowercase(Locale.getDefault()).endsWith(".gif"))
                  }
                  .get()
              }
                .map { file -> file.absolutePath } as ArrayList<String>
            val uploadImgResult = AliOssHelper.uploadPics(newImgPath)
            if (uploadImgResult is LoadState.LoadError)
              throw StringUtils
                .toGaiaException("图片上传失败，请退出页面重新上传")
            else {
              // The Loaded data is read as a list of URL strings. A null or empty list aborts the
              // whole update.
              val listImgUrl = (uploadImgResult as LoadState.Loaded).data() as ArrayList<String>?
              if (listImgUrl.isNullOrEmpty())
                throw StringUtils
                  .toGaiaException("图片上传失败，请退出页面重新上传")
              imgList.addAll(listImgUrl)
            }
          } else {
            imgList.add(it.url)
          }
        }
        // Each image is expected to yield one entry. For example, three images where one upload
        // returns two URLs give four entries, and the update fails.
        if (imgList.size != imgUploadInfo.size)
          throw StringUtils
            .toGaiaException("图片上传失败，请退出页面重新上传")
        val discountSubsidyUpdateCheckModel = DiscountSubsidyUpdateCheckModel()
        // Only non-empty values are set, so a blank amount or an empty image list leaves that
        // field unset in the model.
        if (!repairAmount.isNullOrEmpty())
          discountSubsidyUpdateCheckModel.repairAmount = repairAmount
        if (imgList.isNotEmpty())
          discountSubsidyUpdateCheckModel.repairCertificate = imgList
        // discountId must be non-null at this point.
        service.updateDiscountInfo(discountId!!, discountSubsidyUpdateCheckModel)
      }
        .onSuccess { updateState.value = LoadState.Loaded(it) }
        .onFailure { updateState.value = LoadState.LoadError(it) }
    }

  companion object {}
}
