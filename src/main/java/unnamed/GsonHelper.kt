package unnamed

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

val localGson: Gson by lazy { GsonBuilder().create() }

fun <T> T.toJson2(): String = localGson.toJson(this)

/**
 * Any parse failure, including malformed JSON, returns null instead of throwing.
 */
fun <T> String.toObj(typeOfT: Type): T? = try {
    localGson.fromJson<T>(this, typeOfT)
} catch (t: Throwable) {
    null
}
