/*
 * Fills a rescue-detail panel from a RescueClueDetail: alarm and rescue types, phone and road
 * status, damage level, injury flag, scene photos, video and audio. initArguments attaches the
 * lazily built photo adapter, and each setData call fills it and replaces its click handler. The
 * rescue-type edit icon depends on the login org type and on a cached "Process" menu button.
 * Photos whose first entry starts with "http" are previewed by their URLs as given. Other photos
 * are tagged private and signed through AliOssHelper inside a coroutine before preview.
 */
package com.brasaza.gaia.rescue.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.appointment.adapter.CommonImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.rescue.ChangeRescueWarningTypeActivity
import com.brasaza.gaia.rescue.model.RescueClueDetail
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_rescue_detail_rescue_info.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.AccidentStatus
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.ImagePreviewer
import unnamed.ListDividerDecoration
import unnamed.OwnershipType
import unnamed.RescueTextHelper
import unnamed.UserSession
import unnamed.WorkBenchMenuCache

class RescueDetailRescueInfoFragment : BaseFragment() {
    /**
     * Read once on first access and then cached by lazy, so a later change to the session's org
     * type is not seen by this fragment instance.
     */
    private val orgType by lazy { UserSession.loginUserOrgType }
    /**
     * One adapter serves both photo branches in setData, and every call to setData overwrites its
     * clickListener.
     */
    private val photoAdapter by lazy { CommonImgAdapter(0, "--") }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_rescue_detail_rescue_info, container, false)
        return view
    }

    override fun initArguments() {
        super.initArguments()
        recycler_accident_photo.adapter = photoAdapter
        // The 8dp item spacing is converted to pixels before being handed to the decoration.
        recycler_accident_photo.addItemDecoration(ListDividerDecoration(dp2px(8f)))
    }

    fun setData(clueData: RescueClueDetail, collisionId: String) {
        // A null cache, or no button named exactly "Process", leaves isHasProcess false, which
        // hides the edit icon below.
        val collisionBtn = WorkBenchMenuCache.getCollisionProcessButtons()?.find {
            it.name == "Process"
        }
        val isHasProcess = collisionBtn != null
        val isAlarm = clueData.collisionDetail?.activeAlarm == true
        isAlarm || clueData.collisionDetail?.activeAlarm == false
        view_alarm_type.setContentOrDefault(RescueTextHelper.getStatusLabel(clueData.collisionDetail?.eventType))
        view_rescue_type.setContentOrDefault(RescueTextHelper.getCollisionHint(clueData.collisionDetail?.messageType))
        //显示编辑按钮
        val type = clueData.collisionDetail?.messageType
        // The edit icon appears only for a STORE org user who has the Process button and a
        // non-null messageType other than Confirm; every other case clears the icon with resource
        // 0.
        if (orgType == UserOrgType.STORE.key && isHasProcess && type != null) {
            if (type != AccidentStatus.Confirm.code) {
                view_rescue_type.setIconResource(R.mipmap.ic_edit)
                view_rescue_type.setIconClickListener {
                    activity?.let {
                        // Opens the type editor with this collision's id and its current
                        // messageType so the user can change it.
                        ChangeRescueWarningTypeActivity.start(it, collisionId, type, null, 219)
                    }
                    AnalyticsTracker.track("collision", "collision_page", "click_all_Processing_type")
                }
            } else {
                view_rescue_type.setIconResource(0)
            }
        } else {
            view_rescue_type.setIconResource(0)
        }

        view_phone_status.setContentOrDefault(clueData.collisionDetail?.phoneStatus)
        view_road_status.setContentOrDefault(clueData.collisionDetail?.roadType)
        view_accident_damage_level.setContentOrDefault(RescueTextHelper.getRepairTypeLabel(clueData.collisionDetail?.damageLevel))

        // A null flag stays null so setContentOrDefault falls back to its default text, while true
        // and false map to the two fixed labels.
        val injured = when (clueData.collisionDetail?.injured) {
            null -> null
            true -> "有"
            false -> "无"
        }
        view_is_injured.setContentOrDefault(injured)
        // 现场图片（多张）
        val photos = clueData.collisionDetail?.accidentPhotos
        if (photos.isNullOrEmpty()) {
            view_accident_photo.visibility = View.GONE
        } else {
            view_accident_photo.visibility = View.VISIBLE
            // 以 http 开头的完整链接直接展示，否则按私有图片处理
            val first = photos.firstOrNull() ?: ""

            if (first.length > 4 && first.substring(0, 4).toLowerCase(Locale.ROOT) == "http") {
                val imgs = arrayListOf<CommonImg>()
                val mImages = ArrayList<String>()
                photos.forEach {
                    CommonImg().apply {
                        this.url = it
                    }.also {
                        imgs.add(it)
                        // A null url becomes an empty string, so the preview list keeps one entry
                        // per photo.
                        mImages.add(Uri.parse(it.url ?: "").toString())
                    }
                }
                photoAdapter.setNewData(imgs)
                // k is the tapped photo's position and becomes the preview's start index. The
                // coroutine runs in GlobalScope rather than the fragment's lifecycle, and if
                // context is null by then, no preview opens.
                photoAdapter.clickListener = { k ->
                    GlobalScope.launch {
                        AnalyticsTracker.track("collision", "collision_page", "open_picture")
                        context?.let {
                            ImagePreviewer.getInstance().setContext(it)
                                .setIndex(k)
                                .setImageList(mImages)
                                .setOptionEnabled(false).start()
                        }
                    }
                }

            } else {
                setAdapterData(photoAdapter, photos)
                // The click handler reads accidentPhotos from the captured clueData at tap time,
                // not from the adapter's items.
                photoAdapter.clickListener = { k ->
                    lookImageView(clueData.collisionDetail?.accidentPhotos ?: emptyList(), k)
                }
            }
        }
        // 视频
        val videoUrl = clueData.collisionDetail?.accidentVideoUrl
        // A null or empty URL hides the player instead of loading it.
        if (videoUrl.isNullOrEmpty()) {
            view_video.visibility = View.GONE
        } else {
            view_video.visibility = View.VISIBLE
            view_video.setVideoSource(videoUrl)
        }

        // 录音
        val audioUrl = clueData.collisionDetail?.audioFileUrl
        if (audioUrl.isNullOrEmpty()) {
            view_audio.visibility = View.GONE
        } else {
            view_audio.visibility = View.VISIBLE
            view_audio.setAudioSource(audioUrl)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing here stops audio when the fragment leaves the foreground; onDestroyView repeats
        // it when the view is torn down.
        view_audio.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view_audio.pause()
    }

    private fun setAdapterData(adapter: CommonImgAdapter, list: List<String>?) {
        adapter.setNewData(toCommonImgs(list))
    }

    /**
     * Returns null rather than an empty list for null or empty input, so the adapter receives
     * null. Every item it builds is tagged PRIVATE.
     */
    private fun toCommonImgs(list: List<String>?): ArrayList<CommonImg>? {
        if (list.isNullOrEmpty()) {
            return null
        }
        val ret = arrayListOf<CommonImg>()
        list.forEach {
            CommonImg().apply {
                this.url = it
                this.authType = OwnershipType.PRIVATE.label // 现场图片是内部私有
            }.also(ret::add)
        }
        return ret
    }

    private fun lookImageView(list: List<String>, k: Int) {
        val mImages = ArrayList<String>()
        val list = toCommonImgs(list)
        // URLs are built inside the coroutine, so signing runs off the click handler.
        GlobalScope.launch {
            list?.forEach {
                if (it.authType == OwnershipType.PRIVATE.label) {
                    // A null signed URL is stored as an empty string to keep list positions
                    // aligned, so k still points at the tapped photo.
                    mImages.add(AliOssHelper.generateSignUrl(it.url) ?: "")
                } else {
                    mImages.add(Uri.parse(AliOssHelper.generatePublicUrl(it.url) ?: "").toString())
                }
            }
            context?.let {
                ImagePreviewer.getInstance().setContext(it)
                    .setIndex(k)
                    .setImageList(mImages)
                    .setOptionEnabled(false).start()
            }
        }
    }

}
