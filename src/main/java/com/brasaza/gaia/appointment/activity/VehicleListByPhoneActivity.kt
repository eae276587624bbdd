/*
 * Lets the user choose a vehicle from those carried in a ContactInfo read from the launch bundle,
 * or add one through VehicleTypePickerActivity, and hands the choice back to the caller. Both
 * paths end in returnVehicle, which sets an OK result holding the Vehicle and finishes the screen.
 * onCreate fills the list with only the vehicles that have a brand, adds 10dp dividers and appends
 * the add-vehicle view as a footer. initView attaches the row tap.
 */
package com.brasaza.gaia.appointment.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.adapter.VehicleListAdapter
import com.brasaza.gaia.appointment.model.ContactInfo
import com.brasaza.gaia.appointment.model.Vehicle
import com.brasaza.gaia.appointment.vehicelpicker.VehicleTypePickerActivity
import com.brasaza.gaia.core.arch.BaseActivity
import unnamed.ListDividerDecoration

class VehicleListByPhoneActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_vehicle_list_by_phone

    private val adapter by lazy {
        VehicleListAdapter()
    }

    /**
     * Read once, on first access, from the launch bundle; if the key is absent this is null and
     * the list starts empty.
     */
    private val contactInfo: ContactInfo? by lazy {
        bundle.getParcelable<ContactInfo>("KEY_OF_INTENT_CONTACT_INFO")
    }

    private val addVehicleView by lazy {
        LayoutInflater.from(this).inflate(R.layout.view_add_vehicle, null)
            .apply {
                // taps within a second of the last handled one are ignored
                var lastClickTime = 0L
                this.setOnClickListener {
                    if (System.currentTimeMillis() - lastClickTime > 1000L) {
                        lastClickTime = System.currentTimeMillis()
                        // The picker's callback receives the new vehicle, which is returned
                        // exactly like one tapped in the list.
                        VehicleTypePickerActivity.show(this@VehicleListByPhoneActivity) {
                            returnVehicle(it)
                        }
                    }
                }
            }
    }

    override fun initView() {
        super.initView()
        // The cast assumes every data entry is a Vehicle, which holds because only filtered
        // vehicleInfos are set as data.
        adapter.setOnItemClickListener {_, _, position ->
            val item = adapter.data[position] as Vehicle
            returnVehicle(item)
        }
    }

    /**
     * Callers read the chosen vehicle from the result extra under this key.
     */
    private fun returnVehicle(vehicle: Vehicle) {
        val intent = Intent().apply {
            putExtra("RESULT_OF_VEHICLE_TYPE",vehicle)
        }
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbarConfig.apply {
            title = "选择车型"
            refresh()
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter

        // 10dp in pixels, truncated; at a display density of 3 this gives 30.
        val mItemHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            resources.displayMetrics
        ).toInt()

        val decorationBuilder =
            ListDividerDecoration(mItemHeight)
        recyclerView.addItemDecoration(decorationBuilder)

        // Vehicles with a null or empty brand are dropped; a null contactInfo or vehicleInfos
        // leaves vehicles null.
        val vehicles = contactInfo?.vehicleInfos?.filter {
            !it.vehicleBrand.isNullOrEmpty()
        }

        adapter.setNewData(vehicles)


        // Adding the footer after the data keeps the add-vehicle entry below the list, and first
        // access here inflates it.
        adapter.addFooterView(addVehicleView)
    }

    companion object

}
