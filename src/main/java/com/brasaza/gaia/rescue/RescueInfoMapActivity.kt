/*
 * Shows an AMap map with markers for the park locations, the rescue address and the org address
 * passed in the activity bundle, and frames the camera around all of them. Each marker is added at
 * the same step as its location, so markers and parkLocations stay parallel lists that share
 * indices. Tapping a marker enlarges it, shrinks the rest and binds its location to the bottom
 * info fragment. Tapping the map hides that panel and shrinks every marker. The MapView only works
 * because each lifecycle callback is forwarded to it.
 */
package com.brasaza.gaia.rescue

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.ScaleAnimation
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.rescue.fragments.RescueMapBottomInfoFragment
import com.brasaza.gaia.rescue.model.RescueParkLocation
import com.brasaza.gaia.rescue.model.RescueParkType
import kotlinx.android.synthetic.main.activity_rescue_info_map.*

class RescueInfoMapActivity : BaseActivity(), AMap.OnMarkerClickListener {
    // Resolved on first access, which happens in onMarkerClick, after the layout holding this
    // fragment has been inflated.
    private val bottomInfoFragment: RescueMapBottomInfoFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_map_info) as RescueMapBottomInfoFragment
    }
    private var selectedMarker: Marker?=null
    // Index i here belongs to parkLocations[i]; onMarkerClick depends on this pairing when it
    // calls indexOf.
    private val markers = ArrayList<Marker>()
    private val infoViews = ArrayList<View>()
    private var parkLocations = ArrayList<RescueParkLocation>()//传入的点，作为data传给底部的fragment
    private val titleText:String?    by lazy {
        bundle.getString("KEY_OF_TITLE")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The MapView needs the saved state here, and it also needs the later onResume, onPause
        // and onDestroy calls.
        view_map.onCreate(savedInstanceState)
    }


    override fun onResume() {
        super.onResume()
        view_map.onResume()
    }


    override fun onPause() {
        super.onPause()
        view_map.onPause()

    }

    override fun onDestroy() {
        super.onDestroy()
        view_map.onDestroy()
    }

    override val layoutId: Int get() {
        return R.layout.activity_rescue_info_map
    }

    override fun initView() {
        super.initView()
        val config = toolbarConfig
        // Falls back to "地图" when the bundle has no title.
        config.title = titleText?:"地图"
        config.refresh()
        disableRefreshLayout()
        setupMap()
    }

    override fun initData() {
        super.initData()
        val parks = bundle.getParcelableArrayList<RescueParkLocation>("KEY_OF_PARKS")
        val rescueAddress = bundle.getParcelable<RescueParkLocation>("KEY_OF_RESCUE_ADDRESS")
        val orgAddress= bundle.getParcelable<RescueParkLocation>("KEY_OF_ORG_ADDRESS")
        // With no parks, the method returns before the rescue and org addresses are read, so the
        // map shows no markers at all.
        if (parks.isNullOrEmpty()) return
        val aMap = view_map.map
        val builder = LatLngBounds.builder()
        (parks.lastIndex downTo  0) // 倒序添加marker
        .forEach {
            // Only the first three parks by original index get a numbered icon.
            val markerIconRes = when (it) {
                0 -> R.mipmap.ic_map_often_1
                1 -> R.mipmap.ic_map_often_2
                2 -> R.mipmap.ic_map_often_3
                else -> 0
            }
            // A missing latitude or longitude becomes 0.0, and that point is still included in the
            // camera bounds.
            val latLng = LatLng(parks[it].latitude?:0.0, parks[it].longitude?:0.0)
            //Marker
            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(markerIconRes))
            markerOptions.title(null)
            val marker = aMap.addMarker(markerOptions)
            markers.add(marker)
            //Boundary
            builder.include(latLng)
            //destination Info
            parks[it].parkType=RescueParkType.Normal
            // Keeps the park's position in the incoming list, because parkLocations holds the
            // parks in reverse order.
            parks[it].tagIndex=it
            parkLocations.add(parks[it])
        }
        if (rescueAddress!=null){
            val latLng = LatLng(rescueAddress.latitude?:0.0, rescueAddress.longitude?:0.0)
            //Marker
            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_info_tag_accident))
            markerOptions.title(null)
            val marker = aMap.addMarker(markerOptions)
            markers.add(marker)
            //Boundary
            builder.include(latLng)
            rescueAddress.parkType=RescueParkType.Rescue
            parkLocations.add(rescueAddress)
        }
        if (orgAddress!=null){
            val latLng = LatLng(orgAddress.latitude?:0.0, orgAddress.longitude?:0.0)
            //Marker
            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_info_tag_aftersales))
            markerOptions.title(null)
            val marker = aMap.addMarker(markerOptions)
            markers.add(marker)
            //Boundary
            builder.include(latLng)
            orgAddress.parkType=RescueParkType.Org
            parkLocations.add(orgAddress)
        }
        val bounds = builder.build()
        // The padding is 120dp converted to pixels. On a density-3 screen this is 360 px on each
        // side of the bounds.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,120f,resources.displayMetrics).toInt()))
    }

    //地图初始化
    private fun setupMap() {
        val aMap = view_map.map
        aMap.run {
            setTrafficEnabled(false)
            setMapType(AMap.MAP_TYPE_NORMAL)
            uiSettings.run {
                setZoomControlsEnabled(false)
                setScaleControlsEnabled(false)
                setCompassEnabled(false)
                setTiltGesturesEnabled(false)
                setMyLocationButtonEnabled(false)
                setRotateGesturesEnabled(false)
            }
            // Hides the panel and resets every marker. Each shrink also clears selectedMarker, so
            // the next tap on any marker counts as a new selection.
            setOnMapClickListener {
                setBottomInfoVisible(false)
                markers.forEach { marker ->
                    shrinkMarker(marker)
                }
            }
            setOnMarkerClickListener(this@RescueInfoMapActivity)
        }
    }
    //底部info
    private fun setBottomInfoVisible(isShow: Boolean) {
        layout_bottom_info.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    //Marker点击事件，放大marker并显示BottomInfo
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (marker!=null&& parkLocations.isNotEmpty()){
            // A repeated tap on the selected marker is consumed without animating it again or
            // rebinding the fragment.
            if (selectedMarker==marker)return true
            // In this activity both lists grow together, so the sizes are equal whenever initData
            // has added markers.
            if (markers.size<=parkLocations.size){
                markers.filter {
                    it!=marker
                }.forEach {
                    shrinkMarker(it)
                }
                enlargeMarker(marker)
                // The marker's index in markers is also its location's index in parkLocations,
                // because the two lists are filled in the same order.
                val markerIndex = markers.indexOf(marker)
                val data=parkLocations[markerIndex]
                bottomInfoFragment.bindData(data)
                setBottomInfoVisible(true)
                // Set last, because shrinking the other markers above sets selectedMarker back to
                // null.
                selectedMarker=marker
            }
        }
        // Returning true consumes every marker tap, including ones ignored above, so the map's own
        // marker click handling never runs.
        return true
    }
    //放大marker
    private fun enlargeMarker(marker: Marker?) {
        marker?.let {
            // 放大动画
            val scaleAnimation = ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f)
            scaleAnimation.interpolator = LinearInterpolator()
            scaleAnimation.duration = 300
            scaleAnimation.setFillMode(0)
            it.setAnimation(scaleAnimation)
            it.startAnimation()
        }
    }
    //缩小marker
    private fun shrinkMarker(marker: Marker?) {
        marker?.let {
            // 缩小动画
            val scaleAnimation = ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f)
            scaleAnimation.interpolator = LinearInterpolator()
            scaleAnimation.duration = 300
            scaleAnimation.setFillMode(0)
            it.setAnimation(scaleAnimation)
            it.startAnimation()
            // Clearing the selection on every shrink is what lets a shrunk marker be selected
            // again later.
            selectedMarker=null
        }
    }
    companion object
}
