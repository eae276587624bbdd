/*
 * Runs a vehicle picker in one fragment container and hands the finished Vehicle to a callback
 * supplied by the caller. Launcher.show stores the callback in companion state, then starts the
 * activity. initView puts the brand list in the container. initObserver watches the brand, serial
 * and type selections on the shared view model and fills one Vehicle from them. Only a type
 * selection ends the flow: it passes the Vehicle to the callback, clears the callback and finishes
 * the activity.
 */
package com.brasaza.gaia.appointment.vehicelpicker

import android.content.Intent
import android.os.Bundle
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.Vehicle
import com.brasaza.gaia.appointment.vehicelpicker.fragment.VehicleBrandListFragment
import com.brasaza.gaia.core.arch.BaseActivity
import unnamed.ViewModelResolver

class VehicleTypePickerActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_vehicle_type_picker
    private val viewModelLazy = lazy {
        // This view model is scoped to the activity, and the fragments resolve the same instance,
        // so their selections reach initObserver.
        ViewModelResolver.getViewModel(this, VehiclePickerVM::class, null, null)
    }


    companion object Launcher {

        // Receives the picked vehicle; cleared once the picker finishes
        private var selectionCallback: ((Vehicle) -> Unit)? = null

        fun show(activity: BaseActivity, onSelected: (Vehicle) -> Unit) {
            selectionCallback = onSelected
            activity.startActivity(
                Intent(activity, VehicleTypePickerActivity::class.java)
            )
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()

        supportFragmentManager.beginTransaction()
            .replace(R.id.container,VehicleBrandListFragment())
            .commit()

    }

    override fun initObserver() {
        super.initObserver()

        // All three observers write into this one instance, so brand and serial values stay set
        // until the type arrives.
        val vehicle = Vehicle()

        observe(getViewModel().brandSelection) { data ->
            vehicle.vehicleBrand = data.name
        }

        observe(getViewModel().serialSelection) { data ->
            vehicle.vehicleSerial = data.name
        }

        observe(getViewModel().typeSelection) { data ->
            vehicle.vehicleType = data.name
            vehicle.vehicleTypeId = data.id

            selectionCallback?.invoke(vehicle)
            // Clearing the callback stops the companion from holding the caller's lambda after the
            // flow ends.
            selectionCallback = null
            finish()
        }

    }

    override fun onBackPressed() {
        // With two or more back-stack entries, one fragment is popped. Otherwise the default back
        // handling runs.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    private fun getViewModel() =
        viewModelLazy.value as VehiclePickerVM

}
