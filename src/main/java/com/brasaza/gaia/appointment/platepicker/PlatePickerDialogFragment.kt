/*
 * Shows the 31 province abbreviations in an eight-column grid inside a dialog stretched to full
 * width at the bottom of the screen. show() creates a fresh fragment, attaches the callback and
 * displays it; the adapter's click handler then invokes that callback and dismisses. Cancel
 * dismisses without calling it.
 */
package com.brasaza.gaia.appointment.platepicker

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R

/**
 * Bottom dialog listing the province abbreviations that start a plate number. A tap hands the
 * abbreviation to the callback and closes the dialog.
 */
class PlatePickerDialogFragment : DialogFragment() {

    /**
     * Not kept across re-creation; a dialog restored by the system then only closes on a tap.
     */
    private var onPicked: ((String) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_plate_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tv_plate_picker_cancel)?.setOnClickListener { dismiss() }
        view.findViewById<RecyclerView>(R.id.recycler_view_plate_province)?.apply {
            layoutManager = GridLayoutManager(context, COLUMNS)
            adapter = ProvinceAdapter()
        }
    }

    override fun onStart() {
        super.onStart()
        // Window size and gravity are set in onStart, once the dialog has its window; full width
        // and wrapped height pin the sheet to the bottom.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    /**
     * Fixed list with no diffing: each position binds one entry of PROVINCES, and the item view
     * itself is the TextView.
     */
    private inner class ProvinceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_plate_province, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val province = PROVINCES[position]
            (holder.itemView as TextView).text = province
            // The listener is set on every bind, so a recycled view always reports the province it
            // currently shows.
            holder.itemView.setOnClickListener {
                onPicked?.invoke(province)
                dismiss()
            }
        }

        /**
         * Always 31 items in eight columns, which gives four rows.
         */
        override fun getItemCount(): Int = PROVINCES.size
    }

    companion object {
        private const val COLUMNS = 8

        /**
         * The 31 provincial abbreviations, in the order the plate-number check lists them.
         */
        private val PROVINCES = listOf(
            "京", "津", "沪", "渝", "冀", "豫", "云", "辽", "黑", "湘", "皖",
            "鲁", "新", "苏", "浙", "赣", "鄂", "桂", "甘", "晋", "蒙", "陕",
            "吉", "闽", "贵", "粤", "青", "藏", "川", "宁", "琼"
        )

        /**
         * Every call makes a new instance under the same fragment tag, with the callback set
         * before show.
         */
        fun show(manager: FragmentManager, onPicked: (String) -> Unit) {
            PlatePickerDialogFragment().also { it.onPicked = onPicked }
                .show(manager, "PlatePickerDialogFragment")
        }
    }
}
