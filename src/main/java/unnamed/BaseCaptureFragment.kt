/*
 * Stand-in for the camera QR scanner's capture fragment (a device: no camera here). It shows the subclass's
 * layout and hands each code given to getCaptureView().deliver(code) (by a test, or by whoever drives the screen)
 * to onScanResult, once per scan session unless continuous scanning is on; resumeScan() opens the next session.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseCaptureFragment : Fragment() {

    /** The scanner's settings and state. */
    class CaptureHelper(private val fragment: BaseCaptureFragment) {
        var playBeep = false
            private set
        var vibrate = false
            private set
        var continuousScan = false
            private set
        var fullScreenScan = false
            private set
        /** True while a scan session waits for a code. */
        var scanning = true
            private set
        private val flashlight = Flashlight()

        /**
         * Each setter stores one flag and returns this helper, so calls can be chained.
         */
        fun setPlayBeep(on: Boolean) = apply { playBeep = on }
        fun setVibrate(on: Boolean) = apply { vibrate = on }
        fun setContinuousScan(on: Boolean) = apply { continuousScan = on }
        fun setFullScreenScan(on: Boolean) = apply { fullScreenScan = on }
        fun getFlashlight() = flashlight

        /** Starts a new scan session. */
        fun resumeScan() {
            scanning = true
        }

        /** A code read by the scanner: passed on if a session is open; returns whether it was. */
        fun deliver(code: String): Boolean {
            // With continuous scanning off, deliver("A") passes A on and closes the session;
            // deliver("B") then returns false, and B is dropped until resumeScan. With it on,
            // every code is passed on.
            if (!scanning) return false
            // The session closes before onScanResult runs, so a resumeScan inside onScanResult
            // keeps scanning; the boolean returned here ignores onScanResult's own answer.
            if (!continuousScan) scanning = false
            fragment.onScanResult(code)
            return true
        }
    }

    /** The torch. */
    class Flashlight {
        /**
         * Only records the state: setLightOn changes this flag and nothing else.
         */
        var isLightOn = false
            private set

        fun setLightOn(on: Boolean) {
            isLightOn = on
        }
    }

    /**
     * Built on first access, one per fragment; it keeps a reference to this fragment for
     * delivering results.
     */
    protected val captureHelper by lazy { CaptureHelper(this) }

    /** The view that scans; here the helper that opens the next scan session (subclasses use captureHelper). */
    fun getCaptureView(): CaptureHelper = captureHelper

    abstract fun getLayoutId(): Int

    /** Called with each scanned code; true when the code was handled. */
    abstract fun onScanResult(code: String): Boolean

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)
}
