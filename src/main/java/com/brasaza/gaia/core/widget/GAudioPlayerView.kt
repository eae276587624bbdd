/*
 * A LinearLayout that plays one audio URL through a MediaPlayer and keeps a play button, seek bar,
 * time labels and loading overlay in step with it. A PlayerState value decides every branch, and
 * the click handler and pause compare state codes, so the code relies on their order.
 * setDataSource must come first: it resets the UI, builds the MediaPlayer and its listeners if
 * there is none, sets the URL, starts async preparation and wires the button once. While the state
 * is Playing, a Handler runnable reposts itself each second to move the time label and seek bar.
 * stop releases the player, so the next setDataSource builds a new one.
 */
package com.brasaza.gaia.core.widget

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.brasaza.gaia.R

import unnamed.PlayerState
import unnamed.setVisible

class GAudioPlayerView(
    context: Context,
    attributeSet: AttributeSet
) : LinearLayout(context, attributeSet) {
    /**
     * Inflating with this as parent attaches the layout and returns this view, so every lookup
     * through rootView searches the whole player.
     */
    private val rootView = LayoutInflater.from(context)
        .inflate(R.layout.view_audio_player, this)
    private var mediaPlayer: MediaPlayer? = null
    private var state = PlayerState.INIT
    private var seekBar: SeekBar? = null
    private var playButton: TextView? = null
    /**
     * A Handler made with no Looper binds to the Looper of the thread that first touches it.
     */
    private val mHandler by lazy { Handler() }

    // 播放中每秒刷新播放时间和进度条
    private val mRunnable: Runnable by lazy {
        Runnable {
            if (seekBar != null) {
                if (state == PlayerState.Playing) {
                    // The runnable reposts before updating and stops by itself once state leaves
                    // Playing; e.g. currentPosition 75300 ms gives 75 s, shown as "01:15".
                    mHandler.postDelayed(mRunnable, 1000)
                    val remainTime = (mediaPlayer?.currentPosition ?: 0) / 1000
                    rootView.findViewById<TextView>(R.id.tv_audio_play_time)
                        ?.text = String.format("%02d:%02d", remainTime / 60, remainTime % 60)
                    // The seek bar max is set to the duration in ms, so progress is also in ms.
                    seekBar?.progress = mediaPlayer?.currentPosition ?: 0
                }
            }
        }
    }
    private var dataSourceUrl: String? = null
    private var autoPlay = false
    private var loadingView: View? = null
    private var loadingImage: ImageView? = null
    private var loadingAnimation: Animation? = null
    private var startPlayListener: (() -> Unit)? = null

    init {
        seekBar = rootView.findViewById(R.id.tv_audio_play_seek_bar)
        // Stays disabled until the prepared listener enables it.
        seekBar?.isEnabled = false
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek the player; progress set by the runnable arrives with
                // fromUser false.
                if (fromUser) mediaPlayer?.seekTo(seekBar!!.progress)
                // The runnable is not running while paused, so the time label follows the thumb
                // here instead.
                if (state == PlayerState.Paused) {
                    val remainTime = seekBar!!.progress / 1000
                    rootView.findViewById<TextView>(R.id.tv_audio_play_time)
                        ?.text = String.format("%02d:%02d", remainTime / 60, remainTime % 60)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })
        loadingView = rootView.findViewById(R.id.view_loading)
        loadingImage = rootView.findViewById(R.id.loading_img)
        loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.audio_loading)
    }

    @SuppressLint("CutPasteId")
    fun setDataSource(url: String?) {
        // A null or empty URL is ignored and the current player keeps its source and state.
        if (url.isNullOrEmpty()) return
        // reset puts an existing player back to idle so it accepts a new data source, and the
        // labels return to 00:00.
        resetPlayer()
        // Listeners are attached once per MediaPlayer instance; after stop nulls it, a fresh one
        // gets them again.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.setOnPreparedListener {
                hideLoading()
                state = PlayerState.Prepared
                seekBar?.isEnabled = true
                // autoPlay is set when the button was pressed before preparation finished.
                if (autoPlay) {
                    mediaPlayer?.start()
                    seekBar?.max = mediaPlayer?.duration ?: 0
                    mHandler.postDelayed(mRunnable, 1000)
                    state = PlayerState.Playing
                    rootView.findViewById<TextView>(R.id.tv_audio_play)
                        ?.setBackgroundResource(R.mipmap.ic_audio_pause)
                }
                // The duration label is filled even without auto-start; e.g. 185000 ms gives 185
                // s, shown as "03:05".
                val totalTime = (mediaPlayer?.duration ?: 0) / 1000
                rootView.findViewById<TextView>(R.id.tv_audio_play_duration)
                    .text = String.format("%02d:%02d", totalTime / 60, totalTime % 60)
            }
            mediaPlayer?.setOnCompletionListener {
                markComplete()
                // Cleared so a later preparation does not start playback on its own.
                autoPlay = false
            }
            mediaPlayer?.setOnErrorListener { mp, what, extra ->
                Log.e("GAudioPlayerView", "${mp}  $what $extra")
                hideLoading()
                state = PlayerState.ERROR
                autoPlay = false
                // Returning false lets MediaPlayer go on to call the completion listener, which
                // runs markComplete and sets the state to Complete.
                false
            }
        }

        this.dataSourceUrl = url
        mediaPlayer?.setDataSource(context, Uri.parse(url))
        state = PlayerState.UrlSet
        // Preparation begins at once; the loading overlay appears only if play is pressed while it
        // is still running.
        mediaPlayer?.prepareAsync()
        state = PlayerState.Preparing

        // Registered only once; the listener reads the fields each time, so it serves later
        // sources and new MediaPlayer instances.
        if (playButton == null) {
            playButton = rootView.findViewById<TextView?>(R.id.tv_audio_play)?.apply {
                setOnClickListener {
                    if (state.code >= PlayerState.UrlSet.code) {
                        if (mediaPlayer?.isPlaying == true) {
                            pause()
                        } else {
                            // Below Playing means playback has not started, so autoPlay makes
                            // onPrepared start it if preparation is still running.
                            if (state.code < PlayerState.Playing.code) {
                                autoPlay = true //如果尚未prepareAsync则在onPrepared回调中自动播放
                            }
                            play()
                            startPlayListener?.invoke()
                        }
                    } else {
                        if (state == PlayerState.ERROR) {
                            // From the error state, play resets the player and prepares the stored
                            // URL again.
                            play() //error状态时尝试重新加载文件
                            startPlayListener?.invoke()
                        } else {
                            Log.e("GAudioPlayerView", "正在加载,请重试")
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun resetPlayer() {
        // Cleared so preparation of the old source cannot auto-start.
        autoPlay = false
        mHandler.removeCallbacks(mRunnable)
        mediaPlayer?.reset()
        state = PlayerState.INIT
        rootView.findViewById<TextView>(R.id.tv_audio_play)
            ?.setBackgroundResource(R.mipmap.ic_audio_play)
        seekBar?.isEnabled = false
        seekBar?.progress = 0
        rootView.findViewById<TextView>(R.id.tv_audio_play_duration)
            .text = "00:00"
        rootView.findViewById<TextView>(R.id.tv_audio_play_time)
            .text = "00:00"
        hideLoading()
    }

    fun pause() {
        // Only a prepared player that is actually playing is paused; in other states just the
        // loading overlay is hidden, and autoPlay stays as it was, so a pending auto-start still
        // happens.
        if (state.code >= PlayerState.Prepared.code) {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
                state = PlayerState.Paused
                rootView.findViewById<TextView?>(R.id.tv_audio_play)
                    ?.setBackgroundResource(R.mipmap.ic_audio_play)
                mHandler.removeCallbacks(mRunnable)
            }
        }
        if (loadingView?.visibility == View.VISIBLE) {
            hideLoading()
        }
    }

    fun play() {
        // In UrlSet, preparation starts here; in Preparing, only the overlay is shown and
        // onPrepared does the start.
        if (state == PlayerState.UrlSet) {
            mediaPlayer?.prepareAsync()
            state = PlayerState.Preparing
            showLoading()
            return
        } else if (state == PlayerState.Preparing) {
            showLoading()
            return
        } else if (state.code >= PlayerState.Prepared.code && mediaPlayer?.isPlaying != true
        ) {
            // Covers every state at or past Prepared while the player is idle, such as Paused.
            mediaPlayer?.start()
            state = PlayerState.Playing
            val totalTime = (mediaPlayer?.duration ?: 0) / 1000
            rootView.findViewById<TextView>(R.id.tv_audio_play_duration)
                .text = String.format("%02d:%02d", totalTime / 60, totalTime % 60)
            rootView.findViewById<TextView>(R.id.tv_audio_play)
                ?.setBackgroundResource(R.mipmap.ic_audio_pause)
            // The max is set on each start because the duration is only known after preparation.
            seekBar?.max = mediaPlayer?.duration ?: 0
            mHandler.postDelayed(mRunnable, 1000)
            return
        } else if (state == PlayerState.ERROR) {
            // reset is needed before setDataSource can be called again; the URL comes from
            // dataSourceUrl.
            mediaPlayer?.reset()
            dataSourceUrl?.let { mediaPlayer?.setDataSource(context, Uri.parse(it)) }
            mediaPlayer?.prepareAsync()
            state = PlayerState.Preparing
            showLoading()
            return
        }
    }

    private fun markComplete() {
        mHandler.removeCallbacks(mRunnable)
        // The time label is set to the full duration, so it shows the end of the track.
        val totalTime = (mediaPlayer?.duration ?: 0) / 1000
        rootView.findViewById<TextView>(R.id.tv_audio_play_time)
            .text = String.format("%02d:%02d", totalTime / 60, totalTime % 60)
        rootView.findViewById<TextView?>(R.id.tv_audio_play)
            ?.setBackgroundResource(R.mipmap.ic_audio_play)
        state = PlayerState.Complete
    }

    /**
     * Releasing makes the instance unusable; nulling it lets setDataSource build a new player. The
     * seek bar and labels are left as they are.
     */
    fun stop() {
        mHandler.removeCallbacks(mRunnable)
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        state = PlayerState.INIT
        hideLoading()
    }

    private fun showLoading() {
        loadingView?.setVisible(true)
        loadingImage?.startAnimation(loadingAnimation)
    }

    private fun hideLoading() {
        loadingView?.setVisible(false)
        loadingImage?.clearAnimation()
    }

    /**
     * Invoked after each play from a button click, including while the source is still loading.
     */
    fun setOnStartPlayListener(listener: (() -> Unit)?) {
        startPlayListener = listener
    }
}
