/*
 * Runs a feedback form screen where the user picks an issue type, types a description and attaches
 * up to three local images, then submits them through FeedbackVM. One AddFeedback object is filled
 * in field by field as the type list and text box change, while the chosen images are kept in the
 * separate selectedImages list. Both are handed to viewModel.feedback on submit. Two LoadState
 * streams from the view model drive the UI: one fills the type list, the other decides between
 * opening the result screen, showing a blocking dialog or showing a toast.
 */
package com.brasaza.gaia.account

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.brasaza.gaia.R
import com.brasaza.gaia.account.adapter.IssueTypeAdapter
import com.brasaza.gaia.account.model.AddFeedback
import com.brasaza.gaia.account.viewmodel.FeedbackVM
import com.brasaza.gaia.appointment.activity.PhotoPreviewActivity
import com.brasaza.gaia.appointment.adapter.PickImgAdapter
import com.brasaza.gaia.appointment.model.CommonImg
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import java.io.File
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AlbumWrapper
import unnamed.KeyboardUtils
import unnamed.PermissionDeniedAction
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.EditTextUtils.addTextChangedListener

class FeedbackActivity : BaseActivity() {

    override val layoutId = R.layout.activity_feedback

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.title = "意见反馈"
        toolbarConfig.rightTitle = "反馈记录"
        // The right toolbar action opens the list of earlier feedback.
        toolbarConfig.rightClickAction = {
            startActivity(Intent(this, FeedbackListActivity::class.java))
        }
        super.onCreate(savedInstanceState)
    }


    private val imgAdapter by lazy {
        // The 3 matches maxPickCount in pickImages and the "/3" image counter.
        PickImgAdapter(3)
    }

    private val typeAdapter by lazy {
        IssueTypeAdapter()
    }

    /**
     * Holds only the images the user picked, never the add tile. Each delete removes from this
     * list and from the adapter at the same position, so index i here must stay in line with
     * adapter position i.
     */
    private val selectedImages = arrayListOf<CommonImg>()
    private val viewModel by viewModel<FeedbackVM>()

    /**
     * A single instance that the listeners change in place, so every submit, including a retry
     * after an error, sends the latest type and text.
     */
    private val feedback by lazy {
        AddFeedback()
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        disableRefreshLayout()
        val btnCommit = findViewById<GaiaButton>(R.id.btn_commit)

        // Ties the submit button's visibility to the soft keyboard, as handled by KeyboardUtils.
        KeyboardUtils.showHideBottomBtnByKeyboards(this, btnCommit)

        val recyclerViewImg = findViewById<RecyclerView>(R.id.recycler_view_img)
        recyclerViewImg.adapter = imgAdapter

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        // Row direction with wrapping lets issue-type chips flow onto new lines instead of
        // scrolling sideways.
        layoutManager.flexWrap = FlexWrap.WRAP
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = typeAdapter

        imgAdapter.setNewData(null) // 放置+图片

        // 删除照片
        imgAdapter.setOnItemChildClickListener { _, view, position ->
            //删除
            if (view.id == R.id.iv_delete) {
                // Removing from both lists at the same position keeps them aligned, and the count
                // label is then redrawn from selectedImages.
                selectedImages.removeAt(position)
                imgAdapter.remove(position)
                renderImageCount()
            }
        }
        // 选择照片
        imgAdapter.setOnItemClickListener { _, _, position ->
            if (imgAdapter.data[position].isAdd) {
                // check permission
                AndPermission.with(this)
                    .runtime()
                    .permission(
                        Permission.Group.STORAGE
                    )
                    .onGranted {
                        // Only STORAGE is checked here; pickImages then asks again for read, write
                        // and camera before it opens the picker.
                        pickImages()
                    }
                    .onDenied(
                        PermissionDeniedAction(
                            this
                        )
                    )
                    .start()
            } else {
                // A tile that is not the add tile is an already picked image and is passed to the
                // preview screen.
                val fullUrlList = imgAdapter.data[position]
                PhotoPreviewActivity.start(this, fullUrlList)
            }
        }

        // 选择类型，圈圈数据
        typeAdapter.setOnItemClickListener { _, _, position ->
            typeAdapter.setSelectedPosition(position)
            // The full refresh redraws every chip, so the earlier selection loses its highlight as
            // well.
            typeAdapter.notifyDataSetChanged()

            // getOrNull gives a null typeId if the position is past the end of the data instead of
            // throwing.
            feedback.typeId = typeAdapter.data.getOrNull(position)?.id
        }

        // check input
        val etInput = findViewById<EditText>(R.id.et_input)
        etInput.addTextChangedListener { text ->
            val tvTextNum = findViewById<TextView>(R.id.tv_text_num)
            // Shows the current length against 150, for example "(42/150)".
            tvTextNum.text = "(${text.length}/150)"

            feedback.content = text
        }

        // 下一步
        var lastClickTime = 0L
        // lastClickTime starts at 0, so the first tap always submits. A second tap 600 ms later is
        // ignored, and one 1200 ms later submits again.
        btnCommit.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                viewModel.feedback(feedback, selectedImages)
            }
        }
    }

    override fun initData() {
        super.initData()

        // Starts the issue-type request; the result arrives through issueTypeState in
        // initObserver.
        viewModel.getIssueType()
    }

    override fun initObserver() {
        super.initObserver()

        observe(viewModel.issueTypeState) { state ->
            if (state is LoadState.Loading) {
                showProgress()
            }
            if (state is LoadState.Loaded) {
                dismissProgress()
                // Replaces the chips with the loaded types; nothing is selected until the user
                // taps one.
                typeAdapter.setNewData(state.data())
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show("获取问题类型失败，请稍后再试")
            }
        }

        observe(viewModel.feedbackState) { state ->
            if (state is LoadState.Loading) {
                showProgress()
            }
            if (state is LoadState.Loaded) {
                dismissProgress()
                startActivity(Intent(this, FeedbackResultActivity::class.java))
                // The form is closed after success, so pressing back from the result screen does
                // not return to it.
                finish()
            }
            if (state is LoadState.LoadError) {
                dismissProgress()

                val msg = state.exception?.message

                // Only the exact image-upload failure message gets a dialog that cannot be
                // cancelled and closes the screen when confirmed. Any other message, including a
                // null one, goes to a toast.
                when (msg) {
                    "图片上传失败，请退出页面重新上传" -> {
                        KAlertDialog.show(this) {
                            message = msg
                            positiveText = "返回"
                            cancelable = false
                            canceledOnTouchOutside = false
                        }.onPositiveButtonClick {
                            it.dismiss()
                            finish()
                        }
                    }
                    else -> ToastHelper.show(msg)
                }

            }
        }
    }

    private fun pickImages() {
        val maxPickCount = 3
        val currentlyPicked = selectedImages.count { !it.isAdd }
        // Limits the picker to the free slots. With one image already picked, the picker allows 3
        // - 1 = 2 more.
        val availableSlots = maxPickCount - currentlyPicked

        // check permission
        AndPermission.with(this)
            .runtime()
            .permission(
                arrayOf(
                    Permission.READ_EXTERNAL_STORAGE,
                    Permission.WRITE_EXTERNAL_STORAGE,
                    Permission.CAMERA
                )
            )
            .onGranted {
                val widget = Widget.newLightBuilder(this@FeedbackActivity)
                    .title("图片选择")
                    .statusBarColor(Color.WHITE)
                    .navigationBarColor(Color.WHITE)
                    .toolBarColor(Color.WHITE)
                    .mediaItemCheckSelector(
                        Color.BLACK,
                        Color.parseColor("#1C7FFD"),
                    )
                    .bucketItemCheckSelector(
                        Color.BLACK,
                        Color.parseColor("#1C7FFD"),
                    )
                    .build()
                AlbumWrapper.album(this)
                    .multipleChoice()
                    .selectCount(availableSlots)
                    .camera(true)
                    .columnCount(4)
                    .widget(widget)
                    .onResult {
                        // Keeps only results whose chosen file has a length above zero.
                        // File.length() returns 0 for a missing file, so entries whose paths point
                        // nowhere are dropped as well.
                        val extractedImgs =
                            it.filter {
                                // 如果都没有就跳过
                                var path = StringUtils.valueOrFallback(it.thumbPath, it.path)
                                val file = File(path)

                                file.length() > 0
                            }
                                .map {
                                    val img = CommonImg()
                                    img.isLocal = true
                                    // url passes thumbPath first, while realPath below passes path
                                    // first, so the preview and the upload source may point at
                                    // different files.
                                    img.url =
                                        StringUtils.valueOrFallback(it.thumbPath, it.path)!!
                                    img.realPath = StringUtils.valueOrFallback(it.path, it.thumbPath)!!

                                    img
                                }
                        // New picks are added after the earlier ones, which keeps their order in
                        // line with the adapter rebuilt next.
                        selectedImages.addAll(extractedImgs)
                        refreshImageList()
                    }
                    .onCancel { }
                    .start()
            }
            .onDenied(
                PermissionDeniedAction(
                    this
                )
            )
            .start()
    }

    private fun refreshImageList() {
        // Rebuilds the adapter from the non-add images in selectedImages, so the adapter's
        // positions follow the same order.
        imgAdapter.setNewData(selectedImages.filter { !it.isAdd })
        renderImageCount()
    }

    @SuppressLint("SetTextI18n")
    private fun renderImageCount() {
        val tvImgCount = findViewById<TextView>(R.id.tv_img_count)
        // Shows the picked count against the limit of three, for example "(2/3)".
        tvImgCount.text = "(${selectedImages.count { !it.isAdd }}/3)"
    }
}
