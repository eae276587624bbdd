/*
 * Builds deep-link route URIs for four map apps and launches each with an ACTION_VIEW intent
 * pinned to that app's package. It also checks whether those packages have a launch intent. The
 * installed checks all go through isPackageInstalled, which reads the shared AppHelper.context,
 * while the start methods use the Context the caller passes. startActivity throws
 * ActivityNotFoundException when nothing in the pinned package handles the URI, so the matching
 * is*Installed check belongs before each start call.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brasaza.gaia.R

/**
 * Utility class to handle navigation to different map applications
 */
object MapNavigator {

    fun isNavigationAppInstalled(): Boolean {
        // Stops at the first installed app, in the order AMap, Baidu, Tencent, Google, and is
        // false only if none of the four has a launch intent.
        return isAmapInstalled() || isBaiduMapInstalled() || isTencentMapInstalled() || isGoogleMapInstalled()
    }

    /**
     * Check if AMap (高德地图) is installed
     */
    fun isAmapInstalled(): Boolean {
        return isPackageInstalled("com.autonavi.minimap")
    }

    /**
     * Check if Baidu Map (百度地图) is installed
     */
    fun isBaiduMapInstalled(): Boolean {
        return isPackageInstalled("com.baidu.BaiduMap")
    }

    /**
     * Check if Tencent Map (腾讯地图) is installed
     */
    fun isTencentMapInstalled(): Boolean {
        return isPackageInstalled("com.tencent.map")
    }

    /**
     * Check if Google Map is installed
     */
    fun isGoogleMapInstalled(): Boolean {
        return isPackageInstalled("com.google.android.apps.maps")
    }

    /**
     * Check if a package is installed on the device
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        // Returns false when AppHelper.context is null. Otherwise an app counts as installed only
        // if it exposes a launch intent, so an installed package with no launcher activity reads
        // as absent.
        return AppHelper.context?.let {
            it.packageManager.getLaunchIntentForPackage(packageName) != null
        } ?: false
    }

    /**
     * Navigate using AMap (高德地图)
     */
    fun startAmapRoute(
        context: Context,
        slat: Double = 0.0,
        slon: Double = 0.0,
        sname: String? = AppHelper.context?.getString(R.string.my_location),
        dlat: Double,
        dlon: Double,
        dName: String
    ) {
        val uri = StringBuilder("amapuri://route/plan?")
            .append("sourceApplication=YOUR_APP_NAME")
        // A start latitude of exactly 0.0 means no start point, so sname, slat and slon are all
        // left out of the URI; slon itself is never checked.
        if(slat != 0.0) {
            uri.append("&sname=$sname" )
                .append("&slat=$slat")
                .append("&slon=$slon")
        }
        uri.append("&dlat=$dlat" )
            .append("&dlon=$dlon" )
            .append("&dname=$dName" )
            .append("&dev=0")
            .append("&t=0")

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setPackage("com.autonavi.minimap")
            data = Uri.parse(uri.toString())
        }

        context.startActivity(intent)
    }

    /**
     * Navigate using Tencent Map (腾讯地图)
     */
    fun startTencentRoute(
        context: Context,
        slat: Double = 0.0,
        slon: Double = 0.0,
        sname: String? = AppHelper.context?.getString(R.string.my_location),
        dlat: Double,
        dlon: Double,
        dName: String
    ) {
        val uri = StringBuilder("qqmap://map/routeplan?")
            .append("viewType=drive")
            .append("&policy=0")
            .append("&referer=YOUR_REFERER_KEY")
        // Uses the same 0.0 rule for the start point; from and fromcoord are only added together,
        // with fromcoord written as "lat,lon".
        if(slat != 0.0) {
            uri.append("&from=$sname")
                .append("&fromcoord=$slat,$slon")
        }
        uri.append("&to=$dName")
            .append("&tocoord=$dlat,$dlon")

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setPackage("com.tencent.map")
            data = Uri.parse(uri.toString())
        }

        context.startActivity(intent)

    }

    /**
     * Navigate using Baidu Map (百度地图)
     */
    fun startBaiduRoute(
        context: Context,
        slat: Double = 0.0,
        slon: Double = 0.0,
        sname: String? = AppHelper.context?.getString(R.string.my_location),
        dlat: Double,
        dlon: Double,
        dName: String
    ) {
        // The destination goes through CoordinateConverter.offsetCoordinate, taking index 0 as
        // latitude and index 1 as longitude. A start point, when present, is converted the same
        // way, while the AMap and Tencent routes pass the raw coordinates.
        val wgs84ToGcj02 = CoordinateConverter.offsetCoordinate(dlat, dlon)
        val lat = wgs84ToGcj02[0]
        val lon = wgs84ToGcj02[1]
        val uri = StringBuilder("baidumap://map/direction?")
            .append("mode=driving&")
        if(slat != 0.0) {
            val wgs84ToGcj02Start = CoordinateConverter.offsetCoordinate(slat, slon)
            val latStart = wgs84ToGcj02Start[0]
            val lonStart = wgs84ToGcj02Start[1]
            // origin follows directly after the trailing & of mode=driving, and both points use
            // the latlng:lat,lon|name:label form.
            uri.append("origin=")
                .append("latlng:$latStart,$lonStart")
                .append("|name:$sname")
        }
        uri.append("&destination=")
            .append("latlng:$lat,$lon")
            .append("|name:$dName")

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setPackage("com.baidu.BaiduMap")
            data = Uri.parse(uri.toString())
        }

        context.startActivity(intent)

    }

    /**
     * Navigate using Google Maps
     */
    fun startGoogleNavigation(
        context: Context,
        latitude: Double,
        longitude: Double
    ) {
        // Only the destination is passed, as q=lat,lon, so this method takes no start point or
        // name.
        val gmmIntentUri = Uri.parse("google.navigation:q=$latitude,$longitude")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri).apply {
            setPackage("com.google.android.apps.maps")
        }
        context.startActivity(mapIntent)
    }

    fun isValidCoordinate(latitude: Double?, longitude: Double?): Boolean {
        // Exactly 0.0 on either axis counts as invalid, so (0.0, 116.4) returns false; this is the
        // same 0.0 convention the route methods use to detect a missing start.
        return latitude != null && longitude != null && latitude != 0.0 && longitude != 0.0
    }
}
