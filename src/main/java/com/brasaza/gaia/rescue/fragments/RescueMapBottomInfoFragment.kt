/*
 * Shows the info card for a selected map location: its name, a one-line summary and a tag badge.
 * bindData picks the summary builder by parkType. Normal locations show distance, stop count and
 * stay time; Rescue locations show distance only; any other type gets an empty line. Both builders
 * append fixed labels and values in order, coloring each present value with font_g2 and writing
 * "--" uncolored for a missing one.
 */
package com.brasaza.gaia.rescue.fragments

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.rescue.model.RescueParkLocation
import com.brasaza.gaia.rescue.model.RescueParkType
import unnamed.BaseFragment
import unnamed.NumberUtils

class RescueMapBottomInfoFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_rescue_map_bottom_info, container, false)

    /**
     * Must be called after the view exists, since every field is set through requireView().
     */
    fun bindData(data: RescueParkLocation) {
        requireView().findViewById<TextView>(R.id.tv_title).text = data.name

        if (data.parkType == RescueParkType.Normal) {
            requireView().findViewById<TextView>(R.id.tv_content).text = buildNormalInfo(data)
        } else if (data.parkType == RescueParkType.Rescue) {
            requireView().findViewById<TextView>(R.id.tv_content).text = buildRescueInfo(data)
        } else {
            requireView().findViewById<TextView>(R.id.tv_content).text = ""
        }

        // Tag indexes 0, 1 and 2 map to the three badge images. Any other value, including
        // negatives, passes resource 0, which clears the ImageView.
        when (data.tagIndex) {
            0 -> R.mipmap.ic_map_info_tag_1
            1 -> R.mipmap.ic_map_info_tag_2
            2 -> R.mipmap.ic_map_info_tag_3
            else -> 0
        }.also {
            requireView().findViewById<ImageView>(R.id.info_tag)
                    .setImageResource(it)
        }
    }

    private fun buildNormalInfo(data: RescueParkLocation): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        // index always equals the builder's current length, so it serves as the start offset of
        // the next span. After the 4-character leading label it is 4, and a 3-character distance
        // is colored over [4, 7).
        var index = 0

        var show = "距离本店"
        builder.append(show)
        index += show.length

        if (data.distance == null) {
            show = "--"
            builder.append(show)
            index += show.length
        } else {
            // The Normal summary uses NumberUtils.formatDecimal, while the Rescue summary uses
            // formatDecimalShort for the same distance field.
            show = NumberUtils.formatDecimal(data.distance).toString()
            builder.append(show)
            // The color comes from the attached context. SPAN_EXCLUSIVE_EXCLUSIVE keeps the color
            // from spreading onto the label text appended right after the value.
            builder.setSpan(
                    context?.let { ForegroundColorSpan(it.getColor(R.color.font_g2)) },
                    index, index + show.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            index += show.length
        }

        show = "km | 停留次数"
        builder.append(show)
        index += show.length

        if (data.parkCount == null) {
            show = "--"
            builder.append(show)
            index += show.length
        } else {
            // The stop count is printed as its plain toString, with the unit coming from the next
            // label.
            show = data.parkCount.toString()
            builder.append(show)
            builder.setSpan(
                    context?.let { ForegroundColorSpan(it.getColor(R.color.font_g2)) },
                    index, index + show.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            index += show.length
        }

        show = "次 | 停留"
        builder.append(show)
        index += show.length

        if (data.parkTime == null) {
            show = "--"
            builder.append(show)
            index += show.length
        } else {
            // The stay time is appended as its raw toString with no unit after it, and it ends the
            // line.
            show = data.parkTime.toString()
            builder.append(show)
            builder.setSpan(
                    context?.let { ForegroundColorSpan(it.getColor(R.color.font_g2)) },
                    index, index + show.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            index += show.length
        }

        return builder
    }

    /**
     * Builds the shorter Rescue summary: the same distance label and coloring as the Normal one,
     * then the "km" unit, and nothing more.
     */
    private fun buildRescueInfo(data: RescueParkLocation): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        var index = 0

        var show = "距离本店"
        builder.append(show)
        index += show.length

        if (data.distance == null) {
            show = "--"
            builder.append(show)
            index += show.length
        } else {
            show = NumberUtils.formatDecimalShort(data.distance).toString()
            builder.append(show)
            builder.setSpan(
                    context?.let { ForegroundColorSpan(it.getColor(R.color.font_g2)) },
                    index, index + show.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            index += show.length
        }

        show = "km"
        builder.append(show)
        index += show.length

        return builder
    }

    /**
     * Only delegates to the base class; nothing is held here that needs releasing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
