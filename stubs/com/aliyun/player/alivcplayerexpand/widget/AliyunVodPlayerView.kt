// Stand-in for the Aliyun player view (not served by the registry; a video player): a plain FrameLayout around the
// platform VideoView, with only the members the app calls. On an error a tips line with a back button is shown.
package com.aliyun.player.alivcplayerexpand.widget

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import com.aliyun.player.IPlayer
import com.aliyun.player.alivcplayerexpand.theme.Theme
import com.aliyun.player.aliyunplayerbase.util.AliyunScreenMode
import com.aliyun.player.aliyunplayerbase.view.tipsview.OnTipsViewBackClickListener
import com.aliyun.player.bean.ErrorInfo
import com.aliyun.player.source.UrlSource

class AliyunVodPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val videoView = VideoView(context)
    private val replayView = TextView(context).apply {
        text = "\u21BB"
        textSize = 40f
        setTextColor(0xFFFFFFFF.toInt())
        visibility = GONE
        setOnClickListener { visibility = GONE; videoView.seekTo(0); videoView.start() }
    }
    private val tipsBackView = TextView(context).apply {
        text = "\u2190"
        textSize = 24f
        setTextColor(0xFFFFFFFF.toInt())
        visibility = GONE
    }
    var theme: Theme = Theme.Blue; private set
    var screenMode: AliyunScreenMode? = null; private set
    private var autoPlay = false
    private var onlyFullScreen = false

    init {
        setBackgroundColor(0xFF000000.toInt())
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(replayView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(tipsBackView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
    }

    fun setTheme(theme: Theme) { this.theme = theme }

    fun setAutoPlay(auto: Boolean) { autoPlay = auto }

    fun needOnlyFullScreenPlay(only: Boolean) { onlyFullScreen = only }

    fun changeScreenMode(mode: AliyunScreenMode, isReverse: Boolean) {
        screenMode = mode
        if (mode == AliyunScreenMode.Full) hideSystemUI()
    }

    /** There is no danmaku layer in this stand-in. */
    fun hideDanmakuView() {}

    @Suppress("DEPRECATION")
    fun hideSystemUI() {
        systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        (context as? Activity)?.window?.decorView?.systemUiVisibility = systemUiVisibility
    }

    /** May be called off the main thread; the source is applied on it. */
    fun setLocalSource(source: UrlSource) {
        post {
            replayView.visibility = GONE
            tipsBackView.visibility = GONE
            videoView.setVideoURI(Uri.parse(source.uri ?: ""))
            if (autoPlay) videoView.start()
        }
    }

    fun setOnCompletionListener(listener: IPlayer.OnCompletionListener?) {
        videoView.setOnCompletionListener { listener?.onCompletion() }
    }

    fun setOnErrorListener(listener: IPlayer.OnErrorListener?) {
        videoView.setOnErrorListener { _, what, extra ->
            tipsBackView.visibility = VISIBLE
            listener?.onError(ErrorInfo("error $what ($extra)"))
            true
        }
    }

    fun setOnTipsViewBackClickListener(listener: OnTipsViewBackClickListener?) {
        tipsBackView.setOnClickListener { listener?.onBackClick() }
    }

    fun showReplay() {
        replayView.visibility = VISIBLE
    }

    fun onDestroy() {
        videoView.stopPlayback()
    }
}
