/*
 * Full-screen video playback screen. onCreate inflates the layout, then runs initPlayer,
 * initListener and initData in that order, so the player is configured and its listeners attached
 * before any source is set. The URL arrives as a Bundle extra under KEY_OF_VIDEO_PARA_BUNDLE,
 * keyed inside it by KEY_OF_VIDEO_URL. onDestroy passes the teardown on to the player view.
 */
package com.brasaza.gaia.aliyun.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.aliyun.player.IPlayer
import com.aliyun.player.alivcplayerexpand.theme.Theme
import com.aliyun.player.aliyunplayerbase.util.AliyunScreenMode
import com.aliyun.player.aliyunplayerbase.view.tipsview.OnTipsViewBackClickListener
import com.aliyun.player.source.UrlSource
import com.brasaza.gaia.R
import kotlinx.android.synthetic.main.activity_player.*
import unnamed.ToastHelper

/**
 * 播放器界面
 */
class GPlayerActivity : AppCompatActivity() {

    /**
     * Callers must put the URL string inside a Bundle stored under KEY_OF_VIDEO_PARA_BUNDLE; a URL
     * placed directly on the intent is not read.
     */
    companion object {
        const val KEY_OF_VIDEO_PARA_BUNDLE = "KEY_OF_VIDEO_PARA_BUNDLE"

        const val KEY_OF_VIDEO_URL = "KEY_OF_VIDEO_URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        onInit()
    }

    private fun onInit() {
        initPlayer()
        initListener()
        initData()
    }

    /**
     * 初始化播放器参数设置
     */
    private fun initPlayer() {
        video_player.setKeepScreenOn(true)
        video_player.setTheme(Theme.Blue)
        video_player.setAutoPlay(true)
        video_player.needOnlyFullScreenPlay(true)
        video_player.changeScreenMode(AliyunScreenMode.Full, false)
        video_player.hideDanmakuView()
        video_player.hideSystemUI()
    }

    /**
     * 播放视频地址
     */
    private fun initData() {
        // If the bundle or the URL is missing, no source is set and the player stays empty with no
        // message shown.
        intent?.getBundleExtra(KEY_OF_VIDEO_PARA_BUNDLE)?.apply {
            val url = getString(KEY_OF_VIDEO_URL)
            if (url != null) {
                video_player.setLocalSource(UrlSource().apply {
                    uri = url
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, so the player view is released only once the activity's own
        // teardown has run.
        video_player.onDestroy()
    }


    private fun initListener() {
        // On completion the replay control is shown and the screen stays open. Errors only show a
        // toast, and only the tips view's back button closes the activity.
        video_player?.setOnCompletionListener(object : IPlayer.OnCompletionListener {
            override fun onCompletion() {
                video_player?.showReplay()
            }
        })
        video_player?.setOnErrorListener {
            ToastHelper.show(it.msg)
        }
        video_player?.setOnTipsViewBackClickListener(object : OnTipsViewBackClickListener {
            override fun onBackClick() {
                finish()
            }
        })
    }
}
