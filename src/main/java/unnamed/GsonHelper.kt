/*
 * Wraps one lazily built Gson instance in extension and plain-function forms that convert objects
 * to JSON and back.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object GsonHelper {
    val gson: Gson by lazy { GsonBuilder().create() }

    fun <T> T.toJson(): String = gson.toJson(this)

    /**
     * Any failure during parsing yields null instead of an exception.
     */
    fun <T> String.toObj(typeOfT: Type): T? = try {
        gson.fromJson<T>(this, typeOfT)
    } catch (t: Throwable) {
        null
    }

    /**
     * The anonymous TypeToken keeps the full generic type, e.g. List<String>, and a null receiver
     * gives null.
     */
    inline fun <reified T> String?.fromJson(): T? = this?.toObj(object : TypeToken<T>() {}.type)

    // Facades for callers that pass the receiver as the first argument.
    @JvmName("toJson2Of")
    fun <T> toJson(obj: T): String = obj.toJson()

    @JvmName("toObjOf")
    fun <T> toObj(json: String, typeOfT: Type): T? = json.toObj(typeOfT)
}
