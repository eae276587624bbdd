/*
 * Fills the rescue clue detail header from a RescueClueDetail: contact, flags, status, accident
 * time, address, distance, last follow remark, return intent and two parking location rows. The
 * host must call bindClueDetail after the layout is inflated, because every view reference
 * resolves through it. bindClueDetail ends with adjustTitleWidth, which measures the flags and
 * status text set just before it. For store-role users some rows open follow editing or a map
 * screen. openParkMap puts the locations, the current organization address and the collision point
 * with its distance into a bundle for RescueInfoMapActivity.
 */
package com.brasaza.gaia.rescue.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.Organization
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.rescue.RescueFollowEditActivity
import com.brasaza.gaia.rescue.RescueInfoMapActivity
import com.brasaza.gaia.rescue.model.RescueClueDetail
import com.brasaza.gaia.rescue.model.RescueParkLocation
import kotlinx.android.synthetic.main.fragment_rescue_detail_header.*
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.ConfirmStatus
import unnamed.DateUtils
import unnamed.FollowStage
import unnamed.MapNavigator
import unnamed.MapSelectDialog
import unnamed.NumberUtils
import unnamed.RescueTextHelper
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.UserSession
import unnamed.SpanUtils.setSpanText

class RescueDetailHeaderFragment : BaseFragment() {
    /**
     * Read from UserSession once, on first access, and kept for the fragment's lifetime, so a
     * later role change in UserSession is not seen here.
     */
    private val roleKey by lazy {
        UserSession.loginUserOrgType
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rescue_detail_header, container, false)
    }

    /**
     * collisionId is used only as the clue id handed to the follow edit screen.
     */
    fun bindClueDetail(clueDetail: RescueClueDetail, collisionId: String) {
        tv_client_name.text = clueDetail.vehicleInfo?.contactPerson ?: "--"
        // The flag shows only for the exact code "PARTICIPANT"; missing status info hides it.
        tv_flag_win_user.visibility = if (clueDetail.clueStatusInfo?.customerType == "PARTICIPANT") {
            View.VISIBLE
        } else {
            View.GONE
        }

        clueDetail.clueStatusInfo?.messageType?.let { messageType ->
            val icon = RescueTextHelper.getCollisionIcon(messageType)
            // -1 from getCollisionIcon means there is no icon for this message type; a null
            // messageType reaches the run branch and also hides the flag.
            if (icon == -1) {
                tv_flag_suspected_crash.visibility = View.GONE
            } else {
                tv_flag_suspected_crash.setImageResource(icon)
                tv_flag_suspected_crash.visibility = View.VISIBLE
            }
        } ?: run {
            tv_flag_suspected_crash.visibility = View.GONE
        }

        // Status label followed by its color
        tv_order_status.setSpanText {
            append(FollowStage.labelOf(clueDetail.clueStatusInfo?.status) ?: "--")
            setForegroundColor(FollowStage.colorOf(clueDetail.clueStatusInfo?.status))
        }

        val notConfirmed = ConfirmStatus.isNotConfirmed(clueDetail.clueStatusInfo?.payConfirm)

        // The dial action is offered only when payment is not in the unconfirmed state and the
        // user is a store.
        val showDial = !notConfirmed && roleKey == UserOrgType.STORE.key
        view_contact_phone.setContact("", clueDetail.vehicleInfo?.contactPhone ?: "", showDial)
        view_contact_phone.setRightIcon(0)
        view_accident_time.setValueLines(false)
        view_accident_time.setContentOrDefault(clueDetail.collisionDetail?.occurTime?.let { DateUtils.isoToDisplayDateTime(it) })
        tv_address.text = StringUtils.suffixOrFallback(clueDetail.collisionDetail?.collisionAddress)
        // A tap does nothing unless the collision coordinates are valid; the dialog is skipped
        // quietly when the fragment has no fragmentManager.
        tv_address.setOnClickListener {
            if (MapNavigator.isValidCoordinate(clueDetail.collisionDetail?.latitude, clueDetail.collisionDetail?.longitude)) {
                if (MapNavigator.isNavigationAppInstalled()) {
                    val fm = fragmentManager
                    if (fm != null) {
                        MapSelectDialog().setLocation(
                            clueDetail.collisionDetail?.latitude,
                            clueDetail.collisionDetail?.longitude, StringUtils.valueOrFallback(clueDetail.collisionDetail?.collisionAddress, "--")
                        ).showDialog(fm)
                    }
                } else {
                    // Toast asking the user to install a third-party navigation map app.
                    ToastHelper.show("请安装第三方导航地图后使用")
                }
            }
        }
        // Rounded with precision argument 2; a null distance skips formatting and reaches
        // appendUnitIfPresent as null.
        val distanceText = clueDetail.collisionDetail?.distance?.let { NumberUtils.roundToString(it, 2) }
        view_4s_distance.setContentOrDefault(StringUtils.appendUnitIfPresent(distanceText, "km"))

        view_last_follow_info.setValueLines(false)
        view_last_follow_info.setContentOrDefault(clueDetail.clueStatusInfo?.lastFollowRemark)
        // The arrow and the follow edit link need both the store role and a non-empty remark; the
        // else branch sets the icon explicitly, so every bind sets it in one branch or the other.
        if (roleKey == UserOrgType.STORE.key && !clueDetail.clueStatusInfo?.lastFollowRemark.isNullOrEmpty()) {
            view_last_follow_info.setIconResource(R.mipmap.ic_right_arrow)
            view_last_follow_info.setIconClickListener {
                val bundle = Bundle()
                bundle.putString("INTENT_KEY_OF_CLUE_ID", collisionId)
                val intent = Intent(activity, RescueFollowEditActivity::class.java)
                intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                activity?.startActivity(intent)
                AnalyticsTracker.track("collision", "collision_page", "operate_collision_follow")
            }
        } else {
            view_last_follow_info.setIconResource(0)
        }
        // Maps the return-to-shop intent code to a Chinese description; any other code, or null,
        // yields null for setContentOrDefault.
        val wantGoShop = when (clueDetail.collisionDetail?.callBackWill) {
            "NEUTRAL" -> "回店意向一般，可能会回店"
            "UNKNOWN" -> "回店意向不清楚"
            "POSITIVE" -> "回店意向强烈"
            "NEGATIVE" -> "不回店意向强烈"
            else -> null
        }
        tv_want_go_shop.setContentOrDefault(wantGoShop)

        val nearLocations = clueDetail.vehicleInfo?.nearParkLocations
        // Store users with at least one frequent parking spot get an arrow that opens the map;
        // everyone else sees the "no data" text at size 13 in font_g5.
        if (roleKey == UserOrgType.STORE.key && nearLocations != null && nearLocations.isNotEmpty()) {
            view_vehicle_near_park.setIconResource(R.mipmap.ic_right_arrow)
            view_vehicle_near_park.setIconClickListener {
                AnalyticsTracker.track("collision", "collision_page", "click_place_map")
                openParkMap("常停地点", clueDetail, nearLocations)
            }
        } else {
            view_vehicle_near_park.setIconResource(0)
            view_vehicle_near_park.setDescription("暂无数据")
            view_vehicle_near_park.setDescriptionSize(13f)
            view_vehicle_near_park.setDescriptionColor(R.color.font_g5)
        }

        val afterParkLocations = clueDetail.vehicleInfo?.afterParkLocations
        // Same rule as the frequent parking row, applied to places visited after the accident such
        // as dealerships or repair shops.
        if (roleKey == UserOrgType.STORE.key && afterParkLocations != null && afterParkLocations.isNotEmpty()) {
            view_vehicle_after_park.setIconResource(R.mipmap.ic_right_arrow)
            view_vehicle_after_park.setIconClickListener {
                AnalyticsTracker.track("collision", "collision_page", "click_shop_map")
                openParkMap("去过4S店/汽修厂", clueDetail, afterParkLocations)
            }
        } else {
            view_vehicle_after_park.setIconResource(0)
            view_vehicle_after_park.setDescription("暂无数据")
            view_vehicle_after_park.setDescriptionSize(13f)
            view_vehicle_after_park.setDescriptionColor(R.color.font_g5)
        }
        // Has to run last, because it reads the flag visibility and status text set above.
        adjustTitleWidth()
    }

    // Limits the client name so it fits beside the flags and the status text
    private fun adjustTitleWidth() {
        // Each visible flag reserves a fixed width. For example, on a 1080 px screen at density 3
        // with both flags shown: 88 dp = 264, 76 dp = 228, a 150 px status plus 4 dp = 162, and a
        // 32 dp margin = 96, which leaves 1080 - 264 - 228 - 162 - 96 = 330 px for the name.
        val winUserWidth = if (tv_flag_win_user.visibility == View.VISIBLE) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88f, tv_flag_win_user.context.resources.displayMetrics).toInt()
        } else {
            0
        }
        val suspectedWidth = if (tv_flag_suspected_crash.visibility == View.VISIBLE) {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76f, tv_flag_suspected_crash.context.resources.displayMetrics).toInt()
        } else {
            0
        }
        // Measured with the status view's own paint, so the width follows the text and font size
        // that setSpanText applied, plus a 4 dp gap.
        val orderTextWidth = tv_order_status.paint.measureText(tv_order_status.text.toString()).toInt() +
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, tv_order_status.context.resources.displayMetrics).toInt()

        // The default display width in pixels; this is 0 when the fragment has no activity.
        val screenWidth = activity?.let {
            val wm = it.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.width
        } ?: 0

        tv_client_name.maxWidth = screenWidth - winUserWidth - suspectedWidth - orderTextWidth -
                (context?.let { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, it.resources.displayMetrics).toInt() } ?: 0)
    }

    /**
     * Launches the map screen only for a non-empty list; the title and the full location list
     * always go into the bundle.
     */
    private fun openParkMap(title: String, clueDetail: RescueClueDetail, locations: List<RescueParkLocation>) {
        if (locations.isNotEmpty()) {
            val bundle = Bundle()
            bundle.putString("KEY_OF_TITLE", title)
            bundle.putParcelableArrayList("KEY_OF_PARKS", ArrayList(locations))
            val orgAddress = run {
                var orgAddress: RescueParkLocation? = null
                val userInfo = UserSession.userInfo
                val orgs = userInfo?.orgs
                var organization: Organization? = null
                if (userInfo != null && orgs != null) {
                    // Picks the first organization whose id equals the last login org id; a
                    // missing user or org list leaves organization null.
                    organization = orgs.firstOrNull { it?.orgId == UserSession.userInfo?.lastLoginOrgId }
                }
                val latitude = organization?.address?.latitude
                val longitude = organization?.address?.longitude
                // The organization address is added only with valid coordinates; otherwise
                // orgAddress stays null and no distance is computed below.
                if (MapNavigator.isValidCoordinate(latitude, longitude)) {
                    orgAddress = RescueParkLocation()
                    orgAddress.name = organization?.address?.addr
                    orgAddress.latitude = latitude
                    orgAddress.longitude = longitude
                    bundle.putParcelable("KEY_OF_ORG_ADDRESS", orgAddress)
                }
                orgAddress
            }
            // The rescue point is added only when the collision coordinates are valid, so the map
            // screen can receive neither, one or both of the organization and rescue addresses.
            if (MapNavigator.isValidCoordinate(clueDetail.collisionDetail?.latitude, clueDetail.collisionDetail?.longitude)) {
                // calculateLineDistance returns meters, and dividing by 1000 gives kilometres; for
                // example 2500 m becomes 2.5. The result is null when there is no organization
                // address.
                val distance = orgAddress?.let {
                    AMapUtils.calculateLineDistance(LatLng(orgAddress.latitude  ?: 0.0, orgAddress.longitude?: 0.0),
                        LatLng(clueDetail.collisionDetail?.latitude ?: 0.0, clueDetail.collisionDetail?.longitude ?: 0.0)) / 1000.0
                }
                val rescueAddress = RescueParkLocation()
                rescueAddress.name = clueDetail.collisionDetail?.collisionAddress
                rescueAddress.latitude = clueDetail.collisionDetail?.latitude
                rescueAddress.longitude = clueDetail.collisionDetail?.longitude
                rescueAddress.distance = distance
                bundle.putParcelable("KEY_OF_RESCUE_ADDRESS", rescueAddress)
            }

            val intent = Intent(activity, RescueInfoMapActivity::class.java)
            // Uses the same bundle extra key as the follow edit launch.
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            activity?.startActivity(intent)
        }
    }
}
