package unnamed

import android.util.Log
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

object JsonUtils {
  private val TAG = JsonUtils::class.java.simpleName

  /**
   * Built once, on first use.
   */
  private val gsonLazy = lazy {
    GsonBuilder()
            .setExclusionStrategies(object : ExclusionStrategy {
              override fun shouldSkipField(attr: FieldAttributes): Boolean {
                return false
              }

              override fun shouldSkipClass(clazz: Class<*>): Boolean {
                return false
              }
            })
            .create()
  }

  fun toJson(obj: Any): String {
    return getGson().toJson(obj)
  }

  /**
   * Returns null only for malformed JSON. Other Gson exceptions still propagate to the caller.
   */
  fun <T> fromJson(json: String, classOfT: Class<T>): T? {
    return try {
      getGson().fromJson(json, classOfT)
    } catch (e: JsonSyntaxException) {
      Log.e(TAG, "解析json失败", e)
      null
    }
  }

  private fun getGson(): Gson {
    return gsonLazy.value
  }
}
