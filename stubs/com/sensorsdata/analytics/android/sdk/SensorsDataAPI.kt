// Stand-in for the SensorsData analytics SDK (not served by the registry): only the members the app calls.
// A plain local analytics service: events are logged (when logging is on), nothing is sent.
package com.sensorsdata.analytics.android.sdk

import android.content.Context
import android.util.Log
import org.json.JSONObject

class SensorsDataAPI private constructor(private val options: SAConfigOptions?) {

    fun track(eventName: String, properties: JSONObject?) {
        if (options?.logEnabled == true) Log.d(TAG, "track $eventName $properties")
    }

    companion object {
        private const val TAG = "SensorsDataAPI"
        private var instance = SensorsDataAPI(null)

        @JvmStatic
        fun startWithConfigOptions(context: Context, options: SAConfigOptions) {
            instance = SensorsDataAPI(options)
        }

        @JvmStatic
        fun sharedInstance(): SensorsDataAPI = instance
    }
}
