/*
 * Inflates its layout from getLayoutId() once and returns the same root view every later time
 * onCreateView runs. The initialized flag lets subclasses run view setup only once, because that
 * view and its children are reused.
 */
package com.brasaza.gaia.appointment.vehicelpicker.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import unnamed.BaseFragment

open class VehicleBaseFragment : BaseFragment() {

    private var rootView: View? = null

    private var initialized: Boolean = false

    /**
     * Stays 0 because nothing in this class assigns it, so subclasses override getLayoutId to
     * supply a real layout.
     */
    private var layoutId: Int = 0

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun isInitialized() = initialized

    open fun getLayoutId(): Int {
        return layoutId
    }

    // Reuses the root view across view recreation, detaching it from its old parent first
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (rootView != null) {
            (rootView?.parent as? ViewGroup)?.removeView(rootView)
        } else {
            rootView = inflater.inflate(getLayoutId(), container, false)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
