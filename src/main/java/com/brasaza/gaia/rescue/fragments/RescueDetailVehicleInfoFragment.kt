/*
 * Fills a vehicle-info detail panel from a RescueClueDetail: VIN, plate number, vehicle type,
 * vehicle age, contact person and owner rows. bindData looks up every row through requireView(),
 * so it may only be called after onCreateView has produced the layout. The clue's payConfirm
 * status decides how interactive each row is. When payment is confirmed, rows are read-only.
 * Otherwise the VIN row can be copied, and users whose org type is STORE get a right icon that
 * opens a vehicle or person search screen. That screen receives a Bundle nested under
 * "KEY_OF_PARA_BUNDLE".
 */
package com.brasaza.gaia.rescue.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.widget.PhoneTxtLineView
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.core.widget.VinTxtLineView
import com.brasaza.gaia.rescue.model.RescueClueDetail
import com.brasaza.gaia.search_info.activity.SearchPersonDetailActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleDetailActivity
import unnamed.BaseFragment
import unnamed.PayConfirmStatus
import unnamed.ToastHelper
import unnamed.UserSession
import unnamed.DateUtils.convertDateFormat
import unnamed.StringUtils.suffixOrFallback
import unnamed.StringUtils.valueOrFallback

class RescueDetailVehicleInfoFragment : BaseFragment() {

    /**
     * Resolved on first access, which happens inside bindData, and then cached for the fragment's
     * lifetime, so a later change of the session's org type is not seen by this instance.
     */
    private val userOrgType by lazy { UserSession.loginUserOrgType }

    /**
     * Fetched from the host activity only on the first copy tap, so the fragment must be attached
     * to an activity at that moment for the cast to succeed.
     */
    private val clipboardManager by lazy {
        activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_rescue_detail_vehicle_info, container, false)

    /**
     * Binds each row in turn from clueData.vehicleInfo and clueData.clueStatusInfo; either may be
     * null, and every field read is null-safe. Listeners set here capture clueData, so calling
     * bindData again replaces them with closures over the new data.
     */
    fun bindData(clueData: RescueClueDetail, collisionId: String) {
        val vehicleInfo = clueData.vehicleInfo
        val statusInfo = clueData.clueStatusInfo

        // -- VIN
        requireView().findViewById<VinTxtLineView>(R.id.view_vin).apply {
            setContent(vehicleInfo?.vin)
            // A confirmed payment hides both the copy button and the right icon (resource 0),
            // leaving the VIN as plain text.
            if (PayConfirmStatus.isConfirmed(statusInfo?.payConfirm)) {
                setCopyVisible(false)
                setRightIcon(0)
            } else {
                setCopyClickListener {
                    // The VIN is re-read from clueData at tap time; a null or empty VIN makes the
                    // tap do nothing, with no toast.
                    val vin = clueData.vehicleInfo?.vin
                    if (!vin.isNullOrEmpty()) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", vin))
                        ToastHelper.show("复制成功")
                    }
                }
                // Only STORE users get the jump to the vehicle search screen; for everyone else
                // the icon is cleared with resource 0.
                if (userOrgType == UserOrgType.STORE.key) {
                    setRightIconClickListener {
                        val dataBundle = Bundle()
                        // The target activity reads the VIN under "KEY_OF_VIN" from the inner
                        // bundle, not directly from the intent extras.
                        dataBundle.putString("KEY_OF_VIN", clueData.vehicleInfo?.vin)
                        val intent = Intent(activity, SearchVehicleDetailActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", dataBundle)
                        activity?.startActivity(intent)
                    }
                } else {
                    setRightIcon(0)
                }
            }
        }

        // -- 车牌号
        requireView().findViewById<SimpleTxtLineView>(R.id.view_plate_num)
                .setContentOrDefault(vehicleInfo?.plateNumber)

        // -- 车型
        requireView().findViewById<SimpleTxtLineView>(R.id.view_vehicle_type)
                .setValueLines(false)
        // Brand, series and model are joined with no separator. For example, "A", "B" and "C"
        // become "ABC". Each part passes through valueOrFallback with an empty fallback first.
        requireView().findViewById<SimpleTxtLineView>(R.id.view_vehicle_type).apply {
            val show = with(StringBuilder()) {
                append(valueOrFallback(vehicleInfo?.vehicleBrand, ""))
                append(valueOrFallback(vehicleInfo?.vehicleSerial, ""))
                append(valueOrFallback(vehicleInfo?.vehicleModel, ""))
                toString()
            }
            setContentOrDefault(show)
        }

        // --车龄
        requireView().findViewById<SimpleTxtLineView>(R.id.view_vehicle_age).apply {
            setValueLines(false)
            val purchaseDate = vehicleInfo?.purchaseDate
            // Without a purchase date the row shows "--" and carOld is not shown at all, even if
            // it is present.
            if (purchaseDate.isNullOrBlank()) {
                setContentOrDefault("--")
            } else {
                // Only the target pattern is given. The source format is left to
                // convertDateFormat, and its result goes through suffixOrFallback before display.
                val format = purchaseDate.convertDateFormat(to = "yyyy.MM.dd")
                val show = with(StringBuilder()) {
                    append(vehicleInfo?.carOld)
                    append("年 (购车时间: ")
                    append(format.suffixOrFallback())
                    append(")")
                    toString()
                }
                setContentOrDefault(show)
            }
        }

        // -- 联系人
        if (PayConfirmStatus.isConfirmed(statusInfo?.payConfirm)) {
            requireView().findViewById<PhoneTxtLineView>(R.id.view_contact)
                    .setContact(vehicleInfo?.contactPerson ?: "", vehicleInfo?.contactPhone ?: "", false)
        } else {
            requireView().findViewById<PhoneTxtLineView>(R.id.view_contact)
                    .setContact(vehicleInfo?.contactPerson ?: "", vehicleInfo?.contactPhone ?: "")
            // STORE users can jump to the person search screen keyed by the contact phone. Other
            // users have the icon removed.
            if (userOrgType == UserOrgType.STORE.key) {
                requireView().findViewById<PhoneTxtLineView>(R.id.view_contact)
                        .setRightIconClickListener {
                            val dataBundle = Bundle()
                            // The person search screen gets the phone under "KEY_OF_PHONE",
                            // wrapped in the same "KEY_OF_PARA_BUNDLE" bundle as the VIN jump.
                            dataBundle.putString("KEY_OF_PHONE", clueData.vehicleInfo?.contactPhone)
                            val intent = Intent(activity, SearchPersonDetailActivity::class.java)
                            intent.putExtra("KEY_OF_PARA_BUNDLE", dataBundle)
                            activity?.startActivity(intent)
                        }
            } else {
                requireView().findViewById<PhoneTxtLineView>(R.id.view_contact)
                        .setRightIcon(0)
            }
        }


        // -- 车主
        if (PayConfirmStatus.isConfirmed(statusInfo?.payConfirm)) {
            requireView().findViewById<PhoneTxtLineView>(R.id.view_vehicle_owner)
                    .setContact(vehicleInfo?.ownerName ?: "", vehicleInfo?.ownerPhone ?: "", false)
        } else {
            requireView().findViewById<PhoneTxtLineView>(R.id.view_vehicle_owner)
                    .setContact(vehicleInfo?.ownerName ?: "", vehicleInfo?.ownerPhone ?: "")
            if (userOrgType == UserOrgType.STORE.key) {
                requireView().findViewById<PhoneTxtLineView>(R.id.view_vehicle_owner)
                        .setRightIconClickListener {
                            val dataBundle = Bundle()
                            dataBundle.putString("KEY_OF_PHONE", clueData.vehicleInfo?.ownerPhone)
                            val intent = Intent(activity, SearchPersonDetailActivity::class.java)
                            intent.putExtra("KEY_OF_PARA_BUNDLE", dataBundle)
                            activity?.startActivity(intent)
                        }
            } else {
                requireView().findViewById<PhoneTxtLineView>(R.id.view_vehicle_owner)
                        .setRightIcon(0)
            }

        }
    }

    /**
     * Adds nothing beyond the base class; there are no view references or listeners held here to
     * release.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
