/*
 * A fragment base class that runs the argument, view and data setup hooks in that order once the
 * view exists, and records when that view was created. It forwards lifecycle callbacks to the
 * SensorsData auto-tracking helper. Its observe helpers bind LiveData to the view's lifecycle
 * owner when one exists; one of them drops Long timestamps older than the view's creation time. It
 * caches views looked up by id until the view is destroyed. Progress dialog and touch-enable calls
 * go to a hosting BaseActivity, with dialog work posted to that activity's main handler when
 * called off the main thread.
 */
package unnamed

import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.core.arch.BaseActivity
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

abstract class BaseFragment : Fragment() {

    /**
     * Milliseconds since the epoch, taken in onViewCreated; it stays 0 until then, so before the
     * first view any value of 0 or more passes observeSinceCreated.
     */
    private var viewCreatedTime: Long = 0
    /**
     * Created lazily by findViewCached and emptied in onDestroyView, so views from a destroyed
     * layout are not handed out again.
     */
    private var viewCache: HashMap<Int, View?>? = null

    private class BlockObserver<T>(private val block: (T) -> Unit) : Observer<T> {
        override fun onChanged(o: T) {
            block(o)
        }
    }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recorded before the init hooks run, so observers registered in initView or initData
        // already filter against this view's creation time.
        viewCreatedTime = System.currentTimeMillis()
        initArguments()
        initView()
        initData()
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    /**
     * 观察liveData
     * @param data LiveData<T>
     * @return
     */
    fun <T> observe(data: LiveData<T>?, block: (T) -> Unit): Unit? {
        // Returns null when data is null. Otherwise the view's lifecycle owner is used while a view
        // exists, and the fragment itself when it does not.
        return data?.observe(viewLifecycleOwnerLiveData.value ?: this, BlockObserver(block))
    }

    /**
     * 只处理不早于布局创建时间的值
     */
    fun observeSinceCreated(data: LiveData<Long>?, b: (Long?) -> Unit) {
        data?.observe(viewLifecycleOwnerLiveData.value ?: this, object: Observer<Long> {
            override fun onChanged(l: Long?) {
                // Example: with the view created at 1000, a value of 900 is dropped and 1200 is
                // delivered; a null value counts as 0, so it is dropped once viewCreatedTime is
                // above 0.
                if ((l?:0L) >= viewCreatedTime) {
                    b(l)
                }
            }
        })
    }

    /**
     * 参数初始化
     */
    open fun initArguments() {}

    /**
     * 布局初始化
     */
    open fun initView() {}

    /**
     * 数据初始化
     */
    open fun initData() {}


    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the view is torn down, so a later findViewCached searches the next view
        // instead of returning stale ones.
        clearViewCache()
    }

    /**
     * Example: 16f on a screen with density 2.0 gives 32; toInt truncates any fractional pixels
     * toward zero.
     */
    fun dp2px(value: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        resources.displayMetrics
    ).toInt()

    fun setTouchEventEnabled(enabled: Boolean) {
        (activity as? BaseActivity)?.dispatchTouchEventEnable = enabled
    }

    /**
     * True only while the fragment is added, not detached, not hidden and not being removed;
     * subclasses may override this to add conditions.
     */
    open fun canRefresh(refreshLayout: SwipeRefreshLayout): Boolean = when {
        !isAdded -> false
        isDetached -> false
        isHidden -> false
        isRemoving -> false
        else -> true
    }

    fun showProgressDialog() {
        // Off the main thread the show is posted to the activity's main handler; if the activity
        // is not a BaseActivity, or it has no handler, nothing happens.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity?.let {
                (it as? BaseActivity)?.let {
                    // The activity is read again when the posted block runs, so nothing is shown
                    // if the fragment has lost its activity by then.
                    it.mainHandler?.post {
                        (activity as? BaseActivity)?.progressDialog?.show()
                    }
                }

            }
        } else {
            (activity as? BaseActivity)?.progressDialog?.show()
        }
    }

    fun dismissProgressDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity?.let {
                (it as? BaseActivity)?.let {
                    // Posted like showProgressDialog, and re-reads the activity when it runs for
                    // the same reason.
                    it.mainHandler?.post {
                        (activity as? BaseActivity)?.progressDialog?.dismiss()
                    }
                }

            }
        } else {
            (activity as? BaseActivity)?.progressDialog?.dismiss()
        }
    }

    open fun findViewCached(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // A lookup that finds no view is stored as null, and getOrPut treats a null entry as
        // absent, so a missing id is searched again on every call.
        return cache.getOrPut(id) { view?.findViewById<View>(id) }
    }

    @SensorsDataInstrumented
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    @SensorsDataInstrumented
    override fun onResume() {
        super.onResume()
        SensorsDataAutoTrackHelper.trackFragmentResume(this)
    }

    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this,isVisibleToUser)
    }
}
