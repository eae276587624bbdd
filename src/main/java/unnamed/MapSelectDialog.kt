/*
 * Bottom sheet that lets the user pick an installed map app and start navigation to a stored
 * destination. Call setLocation before showDialog to store the coordinates and name. setupContent
 * then hides the buttons for apps that are not installed and binds the click handlers. Each
 * handler drops repeat taps within one second, opens the route through MapNavigator, and dismisses
 * the sheet. onDestroyView clears the stored state so the next view starts empty.
 */
package unnamed

import android.os.Bundle
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import com.brasaza.gaia.R

class MapSelectDialog : ArriveNoticeBottomSheet() {
    private var onSelected: ((Boolean) -> Unit)? = null
    private var destination: String? = null
    private var latitude: Double? = null
    private var longitude: Double? = null
    /**
     * Set on the first setupContent call and cleared in onDestroyView, so the buttons are bound
     * once for each created view.
     */
    private var initialized = false

    override val layoutRes: Int
        get() = R.layout.dialog_select_third_map_xyt

    override fun setupContent(savedInstanceState: Bundle?) {
        if (initialized) return
        initialized = true
        updateMapVisibility()
        bindMapButtons()
    }

    private fun bindMapButtons() {
        // Each click lambda captures its own variable, so each button keeps its own last-click
        // time while the view lives. The starting value of 0 lets the first tap through.
        var lastClickGaode = 0L
        requireView().findViewById<TextView>(R.id.tv_map_gaode)
            .setOnClickListener {
                // A second tap 500 ms after the first gives a difference of 500, which is not over
                // 1000, so the tap is ignored.
                if (System.currentTimeMillis() - lastClickGaode > 1000) {
                    lastClickGaode = System.currentTimeMillis()
                    MapNavigator.startAmapRoute(
                        it.context,
                        dlat = latitude ?: 0.0,
                        dlon = longitude ?: 0.0,
                        dName = destination ?: it.context.getString(R.string.destination)
                    )
                    onSelected?.invoke(true)
                    dismiss()
                }
            }

        var lastClickBaidu = 0L
        requireView().findViewById<TextView>(R.id.tv_map_baidu)
            .setOnClickListener {
                if (System.currentTimeMillis() - lastClickBaidu > 1000) {
                    lastClickBaidu = System.currentTimeMillis()

                    MapNavigator.startBaiduRoute(
                        it.context,
                        dlat = latitude ?: 0.0,
                        dlon = longitude ?: 0.0,
                        dName = destination ?: it.context.getString(R.string.destination)
                    )
                    onSelected?.invoke(true)
                    dismiss()
                }
            }

        var lastClickTx = 0L
        requireView().findViewById<TextView>(R.id.tv_map_tx)
            .setOnClickListener {
                if (System.currentTimeMillis() - lastClickTx > 1000) {
                    lastClickTx = System.currentTimeMillis()

                    MapNavigator.startTencentRoute(
                        it.context,
                        dlat = latitude ?: 0.0,
                        dlon = longitude ?: 0.0,
                        dName = destination ?: it.context.getString(R.string.destination)
                    )
                    onSelected?.invoke(true)
                    dismiss()
                }
            }

        var lastClickGoogle = 0L
        requireView().findViewById<TextView>(R.id.tv_map_google)
            .setOnClickListener {
                if (System.currentTimeMillis() - lastClickGoogle > 1000) {
                    lastClickGoogle = System.currentTimeMillis()

                    // This call takes only coordinates, so the destination name is not passed.
                    MapNavigator.startGoogleNavigation(
                        it.context,
                        latitude ?: 0.0,
                        longitude ?: 0.0
                    )
                    onSelected?.invoke(true)
                    dismiss()
                }
            }

        var lastClickCancel = 0L
        requireView().findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener {
                if (System.currentTimeMillis() - lastClickCancel > 1000) {
                    lastClickCancel = System.currentTimeMillis()

                    // Cancel only dismisses the sheet and reports nothing.
                    dismiss()
                }
            }
    }

    private fun updateMapVisibility() {
        val gaodeInstalled = MapNavigator.isAmapInstalled()
        val baiduInstalled = MapNavigator.isBaiduMapInstalled()
        val txInstalled = MapNavigator.isTencentMapInstalled()
        val googleInstalled = MapNavigator.isGoogleMapInstalled()
        // The safe calls do nothing when there is no view. Callers run this from setupContent,
        // where the view already exists.
        view?.findViewById<TextView>(R.id.tv_map_gaode)?.isVisible = gaodeInstalled
        view?.findViewById<TextView>(R.id.tv_map_baidu)?.isVisible = baiduInstalled
        view?.findViewById<TextView>(R.id.tv_map_tx)?.isVisible = txInstalled
        view?.findViewById<TextView>(R.id.tv_map_google)?.isVisible = googleInstalled
    }

    /**
     * Returns the dialog for chaining, as in MapSelectDialog().setLocation(lat, lng,
     * name).showDialog(fm).
     */
    fun setLocation(lat: Double?, lng: Double?, destination: String?): MapSelectDialog {
        this.latitude = lat
        this.longitude = lng
        this.destination = destination
        return this
    }

    /**
     * Clears the location and the flag before the base teardown. An instance that is shown again
     * must get setLocation again.
     */
    override fun onDestroyView() {
        onSelected = null
        longitude = null
        latitude = null
        destination = null
        initialized = false
        super.onDestroyView()
    }

    /**
     * Uses the class name as the fragment tag.
     */
    fun showDialog(manager: FragmentManager) = show(manager, this::class.java.name)
}
