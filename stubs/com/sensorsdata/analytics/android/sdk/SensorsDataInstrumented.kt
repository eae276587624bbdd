// Stand-in for the SensorsData analytics SDK (not served by the registry): the marker annotation the app puts
// on click handlers. It carries no behaviour.
package com.sensorsdata.analytics.android.sdk

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class SensorsDataInstrumented
