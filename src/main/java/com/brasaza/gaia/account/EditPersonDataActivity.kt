/*
 * Lets the user edit the business card shown on this screen: the portrait is replaced here, while
 * the name, post and card phone rows each open EditPersonData2Activity. A portrait tap goes
 * through a runtime permission request, a one-image album picker and a Durban square crop. The
 * crop result comes back in onActivityResult, which compresses the image with Luban, uploads it
 * through AliOssHelper and then calls viewModel.editPersonData. The view model's state observer
 * stores the new head URL in UserSession.userInfo and ends the progress that onActivityResult
 * started. The screen's views are filled from UserSession.userInfoLiveData, which initData
 * refreshes.
 */
package com.brasaza.gaia.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.drawee.view.SimpleDraweeView
import com.brasaza.gaia.R
import com.brasaza.gaia.account.viewmodel.EditPersonDataVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import com.yanzhenjie.durban.Controller
import com.yanzhenjie.durban.Durban
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.androidx.viewmodel.ext.android.viewModel

import top.zibin.luban.CompressionPredicate
import top.zibin.luban.Luban

import unnamed.AlbumWrapper
import unnamed.AppHelper
import com.yanzhenjie.album.Action
import unnamed.NoopStringConsumer
import unnamed.PermissionMessages
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.UserSession
import unnamed.refresh

class EditPersonDataActivity : BaseActivity() {

    /**
     * Koin-provided view model; editPersonData is called at the end of onActivityResult, and its
     * state is observed in initObserver to finish the avatar change.
     */
    val viewModel: EditPersonDataVM by viewModel()
    /**
     * Passed to Durban.requestCode and matched in onActivityResult, where a parameter of the same
     * name shadows it, so it must be read there as this.requestCode.
     */
    private val requestCode = 200

    override val layoutId = R.layout.activity_edit_person_data

    /**
     * Sets the toolbar title, turns off pull-to-refresh and wires the four row click listeners,
     * each debounced by its own timestamp.
     */
    override fun initView() {
        super.initView()
        val config = toolbarConfig
        config.title = "编辑个人名片"
        config.refresh()

        disableRefreshLayout()

        // Captured by the portrait listener as a debounce stamp: with lastClick 4200, a tap at
        // 5000 gives 800 and is ignored, while a tap at 5300 gives 1100 and proceeds; starting at
        // 0 lets the first tap through.
        var lastClick = 0L
        findViewById<ConstraintLayout>(R.id.view_portrait).setOnClickListener {

            if (System.currentTimeMillis() - lastClick > 1000) {
                lastClick = System.currentTimeMillis()

                // Without a user id no picker opens, because onActivityResult later reads
                // UserSession.userId with !! to build the request.
                if (UserSession.userId.isNullOrBlank()) {
                    ToastHelper.show("未获取到用户id")
                } else {
                    // Camera is requested alongside storage because the picker is opened with
                    // camera(true).
                    val permissions = arrayOf(
                        Permission.READ_EXTERNAL_STORAGE,
                        Permission.WRITE_EXTERNAL_STORAGE,
                        Permission.CAMERA
                    )
                    AndPermission.with(this as Context)
                        .runtime()
                        .permission(permissions)
                        .onGranted {
                            // multipleChoice with selectCount(1) lets the user pick at most one
                            // image.
                            AlbumWrapper.image(this)
                                .multipleChoice()
                                .selectCount(1)
                                .camera(true)
                                .columnCount(4)
                                .widget(
                                    Widget.newLightBuilder(this)
                                        .title("图片选择")
                                        .statusBarColor(Color.WHITE)
                                        .navigationBarColor(Color.WHITE)
                                        .toolBarColor(Color.WHITE)
                                        .mediaItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                                        .bucketItemCheckSelector(Color.BLACK, Color.parseColor("#1C7FFD"))
                                        .build()
                                )
                                .onResult(object : Action<ArrayList<AlbumFile>> {
                                    override fun onAction(originList: ArrayList<AlbumFile>) {
                                        //数据过滤
                                        val filterList = originList.filter {
                                            // The thumbnail path is checked first, falling back to
                                            // the original path; File.length() is 0 for a missing
                                            // or empty file, so such picks are dropped.
                                            val file = File(StringUtils.valueOrFallback(it.thumbPath, it.path))
                                            file.length() > 0
                                        }
                                        // Collects the paths handed to Durban, which crops to a
                                        // 1:1 ratio, at most 400 by 400, quality 80, into
                                        // cacheDir, and returns through onActivityResult with
                                        // requestCode.
                                        val newResult = ArrayList<String>()
                                        filterList.forEach {
                                            // Here the order is reversed, so the original path is
                                            // preferred over the thumbnail for cropping.
                                            newResult.add(StringUtils.valueOrFallback(it.path, it.thumbPath)!!)
                                        }
                                        // -------------- 直接跳转裁剪页面 --------------
                                        Durban.with(
                                            this@EditPersonDataActivity)
                                            .title("Crop")
                                            .inputImagePaths(
                                                newResult)
                                            .outputDirectory(cacheDir.absolutePath)
                                            .maxWidthHeight(400, 400).aspectRatio(1f, 1f)
                                            .compressFormat(0)
                                            .compressQuality(80)
                                            .gesture(3)
                                            .controller(
                                                Controller.newBuilder()
                                                    .enable(false)
                                                    .rotation(true)
                                                    .rotationTitle(true)
                                                    .scale(true)
                                                    .scaleTitle(true)
                                                    .build())
                                            .requestCode(requestCode)
                                            .start()
                                    }
                                }).onCancel(NoopStringConsumer)
                                .start()
                        }
                        .onDenied {
                            // Each denied permission adds its text from
                            // PermissionMessages.messages when one exists, and a newline in every
                            // case, so a permission without text leaves a blank line.
                            val builder = StringBuilder()
                            for (permission in it) {
                                val key = permission
                                if (PermissionMessages.messages
                                        .containsKey(key)
                                ) {
                                    builder.append(
                                        PermissionMessages.messages[key]
                                    )
                                }
                                builder.append("\n")
                            }
                            // Explains which permissions were denied and offers "去设置" to change
                            // them in system settings.
                            KAlertDialog.show(this) {
                                title = "权限申请"
                                message = (
                                    "应用需要以下权限才能正常使用:\n\n"
                                            + builder.toString() + "\n"
                                )
                                positiveText = "去设置"
                            }
                                .onPositiveButtonClick { dialog ->
                                    // open this app's system settings page
                                    val uri = Uri.parse("package:" + applicationContext.packageName)
                                    // The package: URI opens this app's own details page in system
                                    // settings; the dialog is dismissed after the activity starts.
                                    startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri))
                                    dialog.dismiss()
                                }
                        }
                        .start()
                }
            }
            // Runs outside the debounce check, so every tap is tracked, including ignored ones.
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        var lastNameClick = 0L
        // Name row passes edit type 1 inside a bundle stored under KEY_OF_PARA_BUNDLE.
        findViewById<ConstraintLayout>(R.id.view_user_name).setOnClickListener {

            if (System.currentTimeMillis() - lastNameClick > 1000) {
                lastNameClick = System.currentTimeMillis()
                val bundle = Bundle()
                bundle.putInt("INTENT_KEY_OF_EDIT_TYPE", 1)

                Intent(this, EditPersonData2Activity::class.java).apply {
                    putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    startActivity(this)
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        var lastCardPhoneClick = 0L
        // Card phone row uses the same pattern with edit type 3.
        findViewById<ConstraintLayout>(R.id.view_user_card_phone).setOnClickListener {

            if (System.currentTimeMillis() - lastCardPhoneClick > 1000) {
                lastCardPhoneClick = System.currentTimeMillis()
                val bundle = Bundle()
                bundle.putInt("INTENT_KEY_OF_EDIT_TYPE", 3)

                Intent(this, EditPersonData2Activity::class.java).apply {
                    putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    startActivity(this)
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        var lastPostClick = 0L
        // Post row uses edit type 2; its timestamp is separate, so taps on different rows don't
        // debounce each other.
        findViewById<ConstraintLayout>(R.id.view_user_post).setOnClickListener {

            if (System.currentTimeMillis() - lastPostClick > 1000) {
                lastPostClick = System.currentTimeMillis()
                val bundle = Bundle()
                bundle.putInt("INTENT_KEY_OF_EDIT_TYPE", 2)

                Intent(this, EditPersonData2Activity::class.java).apply {
                    putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    startActivity(this)
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    override fun initObserver() {
        super.initObserver()
        // On each user info emission the portrait URL is built in a coroutine and applied on Main,
        // while the text rows are set right away; null info leaves the texts null and parses an
        // empty URI when no URL is produced.
        UserSession.userInfoLiveData.observe {
            GlobalScope.launch {
                val portraitUri = Uri.parse(AliOssHelper.generatePublicUrl(it?.businessCard?.cardHeadUrl)
                        ?: "")
                withContext(Dispatchers.Main) {
                    findViewById<SimpleDraweeView>(R.id.img_portrait).setImageURI(portraitUri, this)
                }
            }
            findViewById<TextView>(R.id.tv_name).text = it?.businessCard?.cardName
            findViewById<TextView>(R.id.tv_job_name).text = it?.businessCard?.cardPost
            // The account phone is shown when the card has no phone.
            findViewById<TextView>(R.id.tv_phone).text = StringUtils.valueOrFallback(it?.businessCard?.cardPhone, it?.phone)
        }
        // Completes the avatar flow that onActivityResult started by calling editPersonData.
        viewModel.state.observe {
            if (it is LoadState.Loaded) {
                dismissProgress()
                (it.data() as String?).let { head ->
                    UserSession.userInfo = UserSession.userInfo?.apply {
                        businessCard?.cardHeadUrl = head
                    }
                    ToastHelper.show("修改头像成功")
                }
            }
            if (it is LoadState.LoadError) {
                // Shows the exception message, or "修改头像失败" when there is none.
                ToastHelper.show(StringUtils.valueOrFallback(it.exception?.message, "修改头像失败"))
                dismissProgress()
            }
        }
    }

    override fun initData() {
        super.initData()
        // Refreshing the live data makes the observer in initObserver fill the views.
        UserSession.userInfoLiveData.refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data) //压缩图片并上传OSS
        // Only an OK result with data for this request code is processed; any other result,
        // including a cancelled crop, shows "取消上传".
        if (data != null && requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // 获取裁剪结果
            val path = Durban.parseResult(data)
            // The progress stays up until an upload failure below or until viewModel.state reports
            // Loaded or LoadError.
            showProgress()
            GlobalScope.launch {
                // Compression runs on the IO dispatcher; the predicate returns false for null,
                // empty and .gif paths, so Luban does not compress those.
                val compressImages = withContext(Dispatchers.IO) {
                    Luban.with(AppHelper.context).load(path)
                        .filter(object : CompressionPredicate {
                            override fun apply(path: String?): Boolean {
                                return !(path == null || path.isEmpty() || path.toLowerCase()
                                    .endsWith(".gif"))
                            }
                        }).get()
                }
                // Converts the compressed files to absolute paths for the upload call.
                val compressResults = ArrayList<String>()
                compressImages.forEach {
                    compressResults.add(it.absolutePath)
                }
                val uploadState = AliOssHelper.uploadPics(compressResults, true)
                // On upload failure the exception message, or "上传失败", is shown and the coroutine
                // stops before touching the view model.
                if (uploadState is LoadState.LoadError) {
                    val msg = uploadState.exception?.message ?: "上传失败"
                    ToastHelper.show(msg)
                    dismissProgress()
                    return@launch
                }
                // Any state other than LoadError is treated as Loaded here, and its data is read
                // as a list of uploaded URLs.
                val successUrl = (uploadState as LoadState.Loaded).data() as ArrayList<String>?
                if (successUrl == null || successUrl.isEmpty()) {
                    ToastHelper.show("上传失败")
                    dismissProgress()
                    return@launch
                }

                // Only the first uploaded URL is used, since the picker allows one image; it is
                // also passed to editPersonData so the state observer receives it as the new head
                // URL.
                val paras = HashMap<String, String>()
                paras["id"] = UserSession.userId!!
                paras["cardHeadUrl"] = successUrl[0]
                viewModel.editPersonData(paras, successUrl[0])
            }.start()

        } else {
            ToastHelper.show("取消上传")
        }
    }
}
