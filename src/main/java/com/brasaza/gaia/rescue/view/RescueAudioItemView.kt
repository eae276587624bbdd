/*
 * Inflates an audio item layout and switches between an empty-state label and an audio player,
 * depending on whether the given URL holds a real value. setAudioSource passes the URL to the
 * player and wires an analytics event for when playback starts. play and pause forward to that
 * same player, which they look up by id on each call, so they only act on a source once
 * setAudioSource has supplied one.
 */
package com.brasaza.gaia.rescue.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.widget.GAudioPlayerView
import unnamed.AnalyticsTracker

class RescueAudioItemView( context: Context,  attributeSet: AttributeSet): LinearLayout(context, attributeSet) {

    private var contentView: View

    init {
        // Inflating with this as the root attaches the layout to this view, so contentView is this
        // view and the lookups below search its inflated children.
        contentView = LayoutInflater.from(context).inflate(R.layout.view_rescue_audio_item, this)

    }

    fun setAudioSource( audioUrl: CharSequence? ): RescueAudioItemView {
        // For example, "NULL" or "  null null " count as missing and show the empty label.
        if (!isPlaceholder(audioUrl)) {
            contentView.findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
            contentView.findViewById<GAudioPlayerView>(R.id.tv_audio).visibility = View.VISIBLE
            contentView.findViewById<GAudioPlayerView>(R.id.tv_audio).setDataSource(audioUrl.toString())
            contentView.findViewById<GAudioPlayerView>(R.id.tv_audio).setOnStartPlayListener {
                AnalyticsTracker.track("collision","collision_page","play_recording")
            }
        } else {
            contentView.findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
            contentView.findViewById<GAudioPlayerView>(R.id.tv_audio).visibility = View.GONE
        }
        // Returning this lets callers chain setters.
        return this
    }

    fun play(){
        contentView.findViewById<GAudioPlayerView>(R.id.tv_audio).play()
    }

    fun pause(){
        contentView.findViewById<GAudioPlayerView>(R.id.tv_audio).pause()
    }

    // Null, blank after removing "null" parts, or the text "null" counts as missing
    private fun isPlaceholder(value: CharSequence?): Boolean {
        if (value == null) return true
        val clean = value.toString().lowercase().replace("null", "").trim()
        return clean.isEmpty() || value.toString().lowercase() == "null"
    }


}
