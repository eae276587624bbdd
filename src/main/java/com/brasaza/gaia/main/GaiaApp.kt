/*
 * Sets the whole app up once per process. onCreate registers the dependency modules with Koin. It
 * then sets up storage, toasts, screen density, the saved session, album image loading, routing,
 * crash handling, push and page statistics in turn. Memory callbacks can close every activity
 * through ActivityStackManager. The inner AlbumImageLoader decodes small thumbnails on a thread
 * pool and hands each finished bitmap to the main thread through a Handler.
 */
package com.brasaza.gaia.main

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import cn.jpush.android.api.JPushInterface
import com.hjq.toast.ToastUtils
import com.brasaza.gaia.ErrorActivity
import com.brasaza.gaia.account.WelcomeActivity
import com.brasaza.gaia.core.net.CoreNetDataProvider
import com.squareup.leakcanary.LeakCanary
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import com.yanzhenjie.album.AlbumFile
import java.io.File
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import unnamed.AccountModule
import unnamed.ActivityStackManager
import unnamed.AlbumConfigBuilder
import unnamed.AlbumWrapper
import unnamed.AnalyticsTracker
import unnamed.AppHelper
import unnamed.AppointmentModule
import unnamed.CrashHandlerConfig
import unnamed.DebugToolsLauncher
import unnamed.DefaultDialog
import unnamed.DiscountSubsidyModule
import unnamed.FixSubsidyKoinModule
import unnamed.GaiaModule
import unnamed.ImageLoader
import unnamed.MainKoinModule
import unnamed.MaintainModule
import unnamed.ModuleHolder
import unnamed.QRCodeModule
import unnamed.RepairSubsidyModule
import unnamed.RescueInputModule
import unnamed.RescueModule
import unnamed.RouterInit
import unnamed.ScratchSubsidyModule
import unnamed.SearchInfoModule
import unnamed.ServiceModule
import unnamed.StepSubsidyModule
import unnamed.UserImportModule
import unnamed.UserSession
import unnamed.WindowSubsidyModule

class GaiaApp : Application() {
    /**
     * Simple class name, used as the log tag when a thumbnail fails to load.
     */
    private val logTag: String = this::class.java.simpleName
    /**
     * Always yields false, so isDebug returns false and initDebugTools skips both LeakCanary and
     * the debug launcher.
     */
    private val debugLazy = lazy { false }
    private val memoryTrimCounts = IntArray(0)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()

        // Starts Koin with the application context and every module in the list. onCreate runs
        // once per process, so Koin is started only once.
        startKoin {
            androidContext(this@GaiaApp)
            modules(listOf(
                CoreNetDataProvider.netModule,
                AccountModule.module,
                AppointmentModule.module,
                RescueModule.module,
                RescueInputModule,
                MainKoinModule.module,
                ServiceModule.module,
                QRCodeModule.module,
                ModuleHolder.module,
                MaintainModule.module,
                StepSubsidyModule.module,
                UserImportModule.module,
                RepairSubsidyModule.module,//维修补贴
                ScratchSubsidyModule,//刮痧补贴
                WindowSubsidyModule.module,//窗膜补贴
                FixSubsidyKoinModule.module,//辅助修复补贴
                DiscountSubsidyModule.module,
                GaiaModule.module,
                SearchInfoModule.module
            ))
        }

        ActivityStackManager.instance.registerCallbacks(this)

        // 初始化MMKV
        MMKV.initialize(this)

        // 初始化调试工具
        initDebugTools()

        // 初始化吐司
        ToastUtils.init(this)
        ToastUtils.setGravity(Gravity.CENTER, 0, 0)

        // 按设计稿宽度调整屏幕密度
        val systemResources = Resources.getSystem()
        // System metrics are read from Resources.getSystem, which this code leaves unchanged, so
        // they still hold the device's real density and font scale.
        val systemDisplayMetrics = systemResources.displayMetrics
        val appDisplayMetrics = resources.displayMetrics
        // Scales density so that 375 dp spans the screen width. For example, with widthPixels 1080
        // this gives 1080*160/375 = 460 (integer division drops .8), so density becomes 460/160 =
        // 2.875.
        val targetDensity = appDisplayMetrics.widthPixels * 160 / 375     // 设计稿宽度375像素
        appDisplayMetrics.apply {
            densityDpi = targetDensity
            density = targetDensity / 160f
            // Keeps the user's font scale: scaledDensity is the new density times the system ratio
            // scaledDensity/density. With a ratio of 1.0 it stays 2.875.
            scaledDensity = density * systemDisplayMetrics.scaledDensity / systemDisplayMetrics.density
        }

        // 恢复登录状态
        UserSession.restoreSession()

        initImageLoader()

        // 初始化路由
        RouterInit.init(this)

        // 添加全局异常处理
        CrashHandlerConfig.newBuilder()
            .setOption1(true)
            .setOption2(false)
            .setOption3(true)
            .setOption4(true)
            .setOption5(true)
            .setRestartActivity(WelcomeActivity::class.java)
            .setErrorActivity(ErrorActivity::class.java)
            .build()

        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)

        // 初始化页面统计
        AnalyticsTracker.init(this, false)

        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // 收到最高内存等级且记录中含有等级 20 时退出应用
        memoryTrimCounts.indexOf(level)
        if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE &&
            memoryTrimCounts.contains(20)) {
            ActivityStackManager.instance.exitApp()
        }
    }

    /**
     * Any low-memory callback closes the app through ActivityStackManager.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        ActivityStackManager.instance.exitApp()
    }

    /**
     * 异步图片加载器
     */
    private fun initImageLoader() {
        // Core size 0 with a SynchronousQueue means no task waits in a queue. Each task goes to an
        // idle thread or a new one, up to Int.MAX_VALUE threads, and idle threads end after 10
        // seconds.
        val executorService = ThreadPoolExecutor(
            0,
            Int.MAX_VALUE,
            10,
            TimeUnit.SECONDS,
            SynchronousQueue()
        )
        // Bound to the main looper, so posted work runs on the UI thread where the ImageView may
        // be touched.
        val handler = Handler(Looper.getMainLooper())
        AlbumWrapper.init(AlbumConfigBuilder
            .create(this)
            .setImageLoader(AlbumImageLoader(executorService, handler))
            .build())
    }

    /**
     * 相册图片加载器，在线程池中载入缩略图
     */
    inner class AlbumImageLoader(
        private val executor: ThreadPoolExecutor,
        private val handler: Handler
    ) : ImageLoader {
        /**
         * Album files are loaded by their path, so both overloads share the same thumbnail path.
         */
        override fun displayImage(imageView: ImageView, albumFile: AlbumFile) =
            displayImage(imageView, albumFile.path)

        /**
         * Each call submits a new task that reads and decodes the file again; nothing is cached
         * here.
         */
        override fun displayImage(imageView: ImageView, url: String) {
            executor.execute(ThumbnailLoader(url, imageView))
        }

        /** 缩略图加载器 */
        inner class ThumbnailLoader(
            private val url: String,
            private val imageView: ImageView
        ) : Runnable {
            override fun run() {
                // The url is used as a local file path; if that file is missing, the view is left
                // unchanged.
                if (!File(url).exists()) {
                    return
                }

                try {
                    // Requests a 75 by 75 bitmap; a null result returns without posting anything.
                    val bitmap = AppHelper.loadBitmap(url, 75, 75)
                    bitmap ?: return
                    handler.post(BitmapSetter(bitmap))
                } catch (e: Throwable) {
                    Log.e(logTag, "")
                }
            }

            /** 设置bitmap */
            inner class BitmapSetter(private val bitmap: Bitmap) : Runnable {
                /**
                 * Runs on the main thread because it is posted through the main-looper handler.
                 */
                override fun run() {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun initDebugTools() {
        if (isDebug()) {
            // LeakCanary runs its heap analysis in a separate process, and installing it there
            // again is skipped.
            if (!LeakCanary.isInAnalyzerProcess(this)) {
                LeakCanary.install(this)
            }
            val config = DebugToolsLauncher
                .create(this, DefaultDialog())
            config.launch()
        }
    }

    private fun isDebug(): Boolean = debugLazy.value
}
