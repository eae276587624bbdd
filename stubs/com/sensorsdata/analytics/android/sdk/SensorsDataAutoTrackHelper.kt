// Stand-in for the SensorsData analytics SDK (not served by the registry): only the members the app calls.
// Auto-track hooks that record nothing: the app keeps running without the analytics service.
package com.sensorsdata.analytics.android.sdk

import android.os.Bundle
import android.view.View

object SensorsDataAutoTrackHelper {
    @JvmStatic
    fun trackViewOnClick(view: View?) {}

    @JvmStatic
    fun onFragmentViewCreated(fragment: Any?, rootView: View?, savedInstanceState: Bundle?) {}

    @JvmStatic
    fun trackOnHiddenChanged(fragment: Any?, hidden: Boolean) {}

    @JvmStatic
    fun trackFragmentResume(fragment: Any?) {}

    @JvmStatic
    fun trackFragmentSetUserVisibleHint(fragment: Any?, isVisibleToUser: Boolean) {}
}
