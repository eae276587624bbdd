/*
 * Shows either an empty-state label or a play icon for a video URL. The icon's listener captures
 * the URL at the time setVideoSource runs. A tap, throttled to one per second, logs an analytics
 * event and calls startPlayer. startPlayer opens GPlayerActivity with the URL inside a bundle and
 * a bottom slide animation. If the view's context is not an Activity, no player opens.
 */
package com.brasaza.gaia.rescue.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.aliyun.activity.GPlayerActivity
import unnamed.AnalyticsTracker

class RescueVideoItemView( context: Context,  attributeSet: AttributeSet): LinearLayout(context, attributeSet) {

    private var contentView: View

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.view_rescue_video_item, this)

    }

    fun setVideoSource( videoUrl: CharSequence?): RescueVideoItemView  {

        if (!isPlaceholder(videoUrl)) {
            contentView.findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
            contentView.findViewById<ImageView>(R.id.img_play).visibility = View.VISIBLE
            // A new listener holding this URL replaces any earlier one, so a later call switches
            // the video the icon opens.
            contentView.findViewById<ImageView>(R.id.img_play).setOnClickListener(
                ThrottledVideoClickListener(1000,this, videoUrl))
        } else {
            contentView.findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
            contentView.findViewById<ImageView>(R.id.img_play).visibility = View.GONE
        }
        return this
    }

    private fun startPlayer(url: String) {
        // A safe cast yields null for a non-Activity context, and run is then skipped without
        // error.
        val vActivity = this.context as? Activity
        vActivity?.run {
            val intent = Intent(this, GPlayerActivity::class.java)
            val aliyunPlayerBundle = Bundle()
            // necessary para
            aliyunPlayerBundle.putString("KEY_OF_VIDEO_URL", url)
            // The URL goes into a nested Bundle stored under the bundle extra key, not onto the
            // intent itself.
            intent.putExtra("KEY_OF_VIDEO_PARA_BUNDLE", aliyunPlayerBundle)
            // overridePendingTransition is called right after startActivity so its animations
            // apply to this transition.
            startActivity(intent)
            // 添加跳转动画
            overridePendingTransition(R.anim.player_bottom_in, R.anim.player_bottom_out)
        }
    }

    // Null, blank after removing "null" parts, or the text "null" counts as missing
    private fun isPlaceholder(value: CharSequence?): Boolean {
        if (value == null) return true
        val clean = value.toString().lowercase().replace("null", "").trim()
        return clean.isEmpty() || value.toString().lowercase() == "null"
    }

    class ThrottledVideoClickListener(
        private val interval: Long, private val item: RescueVideoItemView, private val videoUrl: CharSequence?
    ) :
        View.OnClickListener {
        private var lastClickTime = 0L

        override fun onClick(v: View) {
            val currentTime = System.currentTimeMillis()
            // The check is strictly greater than the interval: a tap 1000 ms after an accepted one
            // is still ignored, and one at 1001 ms passes.
            if (currentTime - lastClickTime > interval) {
                lastClickTime = currentTime
                AnalyticsTracker.track("collision", "collision_page","play_video")

                // The listener is only attached for non-placeholder URLs, so toString here gets
                // the real URL text.
                item.startPlayer(videoUrl.toString())
            }
        }
    }
}
