/*
 * Shows the arrival details of a rescue clue: arrival date and first arrival mode, whether the car
 * was repaired, the photos and amount, and the owner's confirmation. initArguments must run first,
 * once the view exists, to attach the two image adapters; bindClueDetail then fills the views from
 * RescueClueDetail.arriveInfo. When repair is explicitly false, the photo and amount sections are
 * hidden and a not-repaired reason is shown instead. Clicking a photo resolves signed URLs in a
 * coroutine and opens ImagePreviewer at the clicked position.
 */
package com.brasaza.gaia.rescue.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.rescue.model.RescueClueDetail
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.ArrivalConfirmType
import unnamed.BaseFragment
import unnamed.ImagePreviewer
import unnamed.ListDividerDecoration
import unnamed.NotRepairLabels
import unnamed.OwnershipType
import unnamed.NumberUtils.formatDecimal
import unnamed.DateUtils.isoToDisplayDateTime
import unnamed.DateUtils.isoToFormattedDate
import unnamed.StringUtils.suffixOrFallback

class RescueDetailArriveInfoFragment : BaseFragment() {

    /**
     * Backs recycler_arrive_time with the arrival photos; it is lazy, so it is built on first
     * access in initArguments.
     */
    private val pictureAdapter: CommonImgAdapter by lazy {
        CommonImgAdapter(
            imageWidth = 0,
            emptyText = "--",
        )
    }
    /**
     * Backs recycler_arrive_money with the photos attached to the repair amount.
     */
    private val amountAdapter: CommonImgAdapter by lazy {
        CommonImgAdapter(
            imageWidth = 0,
            emptyText = "--",
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_rescue_detail_arrive_info, container, false)
    }

    /**
     * Uses requireView, so it fails if called before onCreateView has returned a view.
     */
    override fun initArguments() {
        super.initArguments()
        requireView().findViewById<RecyclerView>(R.id.recycler_arrive_time).adapter =
            pictureAdapter

        requireView().findViewById<RecyclerView>(R.id.recycler_arrive_money).adapter =
            amountAdapter

        requireView().findViewById<RecyclerView>(R.id.recycler_arrive_time)
            .addItemDecoration(ListDividerDecoration(size = dp2px(8f)))
        requireView().findViewById<RecyclerView>(R.id.recycler_arrive_money)
            .addItemDecoration(ListDividerDecoration(size = dp2px(8f)))
    }

    /**
     * Every value is read through arriveInfo?., so a null arriveInfo passes null to each
     * setContentOrDefault call.
     */
    fun bindClueDetail(clueData: RescueClueDetail, collisionId: String) {
        requireView().findViewById<SimpleTxtLineView>(R.id.view_arrive_time).setContentOrDefault(
            clueData.arriveInfo?.arriveTime?.isoToFormattedDate("yyyy.MM.dd")
        )
        requireView().findViewById<SimpleTxtLineView>(R.id.view_first_arrive_model)
            .setContentOrDefault(
                ArrivalConfirmType.findByKey(clueData.arriveInfo?.firstArrivedMode)?.value
            )

        // Maps true and false to two fixed labels; a missing repair flag gives null.
        val isRepair = when (clueData.arriveInfo?.repair) {
            true -> "已到店维修"
            false -> "到店未维修"
            else -> null
        }

        requireView().findViewById<SimpleTxtLineView>(R.id.view_arrive_is_repair)
            .setContentOrDefault(isRepair)

        // Only an explicit false takes this branch, so a null repair flag still shows the photo
        // and amount sections.
        if (clueData.arriveInfo?.repair == false) {
            requireView().findViewById<LinearLayout>(R.id.container_arrive_picture).isVisible =
                false

            requireView().findViewById<SimpleTxtLineView>(R.id.view_arrive_money).isVisible =
                false

            requireView().findViewById<LinearLayout>(R.id.container_repair_picture).isVisible =
                false

            // Looks up the reason title by matching notRepairType against NotRepairLabels ids; a
            // blank value or an id with no match gives null.
            val notRepairTypeLabel =
                clueData.arriveInfo?.notRepairType?.takeIf { it.isNotEmpty() && it != "" }?.let { id ->
                    NotRepairLabels.labels.find { it.id == id }?.title
                }
            // Wraps the remark in full-width parentheses after the label, e.g. label "A" and
            // remark "B" give "A（B）"; with both null the view gets an empty string.
            val remark =
                clueData.arriveInfo?.notRepairRemark?.takeIf { it.isNotEmpty() && it != "" }?.let {
                    "（${clueData.arriveInfo?.notRepairRemark}）"
                }

            requireView().findViewById<SimpleTxtLineView>(R.id.view_arrive_not_repair_reason)
                .apply {
                    isVisible = true
                    setValueLines(false)
                    setContentOrDefault(notRepairTypeLabel.orEmpty() + remark.orEmpty())
                }
        } else {
            // Visibility is set both ways, so rebinding with a repaired clue restores sections
            // hidden by an earlier not-repaired bind.
            requireView().findViewById<LinearLayout>(R.id.container_arrive_picture).isVisible = true

            requireView().findViewById<SimpleTxtLineView>(R.id.view_arrive_money).isVisible = true

            requireView().findViewById<LinearLayout>(R.id.container_repair_picture).isVisible = true

            requireView().findViewById<SimpleTxtLineView>(R.id.view_arrive_not_repair_reason).isVisible =
                false

            // A null or empty photo list reaches setNewData as null; a click opens the previewer
            // over the same list at the clicked index.
            pictureAdapter.let { adapter ->
                adapter.setNewData(clueData.arriveInfo?.arrivePicture.toCommonImgs())
                adapter.clickListener = { viewItem ->
                    lookImageView(clueData.arriveInfo?.arrivePicture.orEmpty(), viewItem)
                }
            }

            // The amount is formatted by formatDecimal and then passed through suffixOrFallback
            // with 元.
            requireView().findViewById<SimpleTxtLineView>(R.id.view_arrive_money)
                .setContentOrDefault(
                    formatDecimal(clueData.arriveInfo?.amount)?.suffixOrFallback(fallbackSuffix = "元")
                )

            amountAdapter.let { adapter ->
                adapter.setNewData(clueData.arriveInfo?.amountPicture.toCommonImgs())
                adapter.clickListener = { viewItem ->
                    lookImageView(clueData.arriveInfo?.amountPicture.orEmpty(), viewItem)
                }
            }
        }

        requireView().findViewById<SimpleTxtLineView>(R.id.view_owner_confirm_result)
            .setContentOrDefault(
                clueData.arriveInfo?.feedback
            )
        requireView().findViewById<SimpleTxtLineView>(R.id.view_owner_confirm_time)
            .setContentOrDefault(
                clueData.arriveInfo?.feedbackTime?.isoToDisplayDateTime()
            )
    }

    private fun CommonImgAdapter.setImages(list: List<String>?) {
        this.setNewData(list.toCommonImgs())
    }

    /**
     * Returns null instead of an empty list for null or empty input, and tags every URL as
     * PRIVATE.
     */
    private fun List<String>?.toCommonImgs(): ArrayList<CommonImg>? {
        if (this.isNullOrEmpty()) {
            return null
        }
        return ArrayList<CommonImg>().apply {
            this@toCommonImgs.forEach {
                add(CommonImg().apply {
                    url = it
                    authType = OwnershipType.PRIVATE.label
                })
            }
        }
    }

    // Resolves a signed URL for private images and a public URL otherwise, then opens the viewer.
    private fun lookImageView(
        list: List<String>?,
        index: Int,
    ) {
        // Because toCommonImgs tags every entry PRIVATE, each entry here takes the signed-URL
        // branch.
        val dataList = list.toCommonImgs()
        val urls = ArrayList<String>()

        // URL generation runs inside the coroutine, and the context is read only after all URLs
        // are built.
        GlobalScope.launch {
            dataList?.forEach { data ->
                if (data.authType == OwnershipType.PRIVATE.label) {
                    // A failed signature adds an empty string rather than skipping, so urls keeps
                    // one entry per image and the index still points at the clicked photo.
                    urls.add(AliOssHelper.generateSignUrl(data.url) ?: "")
                }
                if (data.authType != OwnershipType.PRIVATE.label) {
                    urls.add(
                        Uri.parse(AliOssHelper.generatePublicUrl(data.url) ?: "").toString()
                    )
                }
            }
            // If the fragment has lost its context by the time the URLs are ready, no previewer is
            // opened.
            context?.let {
                ImagePreviewer
                    .getInstance()
                    .setContext(it)
                    .setIndex(index)
                    .setImageList(urls)
                    .enableDrag(false)
                    .start()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
