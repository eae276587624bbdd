package unnamed

import android.annotation.SuppressLint
import android.content.Context

/**
 * Null until setAppContext is called, so callers must handle null.
 */
@SuppressLint("StaticFieldLeak")
object AppContextHolder {
  // 声明一个成员变量用于持有 Context
  private var appContext: Context? = null

  // 获取 Context 的方法
  fun getAppContext(): Context? {
    return appContext
  }

  // 设置 Context 的方法
  fun setAppContext(context: Context?) {
    appContext = context
  }
}
