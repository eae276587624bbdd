// Stand-in for the SensorsData analytics SDK (not served by the registry): only the members the app calls.
// Holds the settings the app passes; nothing is sent to serverUrl.
package com.sensorsdata.analytics.android.sdk

class SAConfigOptions(val serverUrl: String?) {
    var autoTrackEventType = 0
        private set
    var logEnabled = false
        private set
    var flushBulkSize = 100
        private set

    fun setAutoTrackEventType(eventType: Int): SAConfigOptions = apply { autoTrackEventType = eventType }

    fun enableLog(enable: Boolean): SAConfigOptions = apply { logEnabled = enable }

    fun setFlushBulkSize(size: Int): SAConfigOptions = apply { flushBulkSize = size }
}
