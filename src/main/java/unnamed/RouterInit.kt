package unnamed

import android.app.Application

/**
 * Start-up of page navigation. No page is opened by route path, so init only makes sure the app
 * context holder is filled (normally done earlier by GaiaFileProvider).
 */
object RouterInit {
    fun init(application: Application) {
        if (AppContextHolder.getAppContext() == null) {
            AppContextHolder.setAppContext(application)
        }
    }
}
