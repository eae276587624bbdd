// Stand-in for dsbridge's DWebView (not served by the registry): only the members the app calls. A WebView with a
// JS bridge: page script calls window._dsbridge.call("[namespace.]method", '{"data":..., "_dscbstub":"cb"}'); the
// @JavascriptInterface method (args, CompletionHandler) of the registered object runs, and complete(value) calls
// back the page function named by _dscbstub with {"code":0,"data":value}.
package wendu.dsbridge

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

open class DWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    private val objects = HashMap<String, Any>()

    init {
        @SuppressLint("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        addJavascriptInterface(Bridge(), "_dsbridge")
    }

    fun addJavascriptObject(jsObject: Any?, namespace: String?) {
        if (jsObject != null) objects[namespace ?: ""] = jsObject
    }

    /** What the page's script reaches as window._dsbridge. */
    inner class Bridge {
        @JavascriptInterface
        fun call(methodName: String, argStr: String?): String {
            val dot = methodName.lastIndexOf('.')
            val target = objects[if (dot < 0) "" else methodName.substring(0, dot)] ?: return error("no object")
            val name = methodName.substring(dot + 1)
            val args = try { JSONObject(argStr ?: "{}") } catch (e: Exception) { JSONObject() }
            val data = args.opt("data")
            val callback = args.optString("_dscbstub")
            // Only asynchronous methods that take (args, CompletionHandler) are matched here,
            // whereas dsbridge also calls one-argument synchronous methods and returns their
            // value.
            val method = target.javaClass.methods.firstOrNull {
                it.name == name && it.parameterTypes.size == 2 && it.parameterTypes[1] == CompletionHandler::class.java &&
                    it.isAnnotationPresent(JavascriptInterface::class.java)
            } ?: return error("no method $methodName")
            val handler = object : CompletionHandler<Any> {
                override fun complete(retValue: Any) {
                    if (callback.isEmpty()) return
                    val ret = JSONObject().put("code", 0).put("data", retValue)
                    post { evaluateJavascript("try{$callback($ret.data);delete window.$callback;}catch(e){};", null) }
                }
            }
            method.invoke(target, data, handler)
            return JSONObject().put("code", 0).toString()
        }

        private fun error(msg: String) = JSONObject().put("code", -1).put("data", msg).toString()
    }
}
