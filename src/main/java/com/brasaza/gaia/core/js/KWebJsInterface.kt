/*
 * Bridges DSBridge calls from a web page to one Kotlin handler. Each annotated method names its
 * action and passes the raw argument to dispatch, which converts it to strings on the calling
 * thread and posts the handler, with the completion, to the activity's UI thread. With no activity
 * nothing is posted, so this class calls neither the handler nor the completion.
 */
package com.brasaza.gaia.core.js

import android.app.Activity
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import unnamed.GsonHelper
import wendu.dsbridge.CompletionHandler

/**
 * Object given to the page through DWebView.addJavascriptObject. Each call from the page is passed
 * to handler on the UI thread with its action name and its arguments as a list of strings.
 */
class KWebJsInterface(
    private val activity: Activity?,
    private val handler: (action: String, params: List<String>, handler: CompletionHandler<Any>) -> Unit
) {

    @JavascriptInterface
    fun setWebviewClose(args: Any?, completion: CompletionHandler<Any>) = dispatch("setWebviewClose", args, completion)

    @JavascriptInterface
    fun useLoginServe(args: Any?, completion: CompletionHandler<Any>) = dispatch("useLoginServe", args, completion)

    @JavascriptInterface
    fun changeOrg(args: Any?, completion: CompletionHandler<Any>) = dispatch("changeOrg", args, completion)

    @JavascriptInterface
    fun setTabBar(args: Any?, completion: CompletionHandler<Any>) = dispatch("setTabBar", args, completion)

    @JavascriptInterface
    fun regLoginStatusChange(args: Any?, completion: CompletionHandler<Any>) =
        dispatch("regLoginStatusChange", args, completion)

    private fun dispatch(action: String, args: Any?, completion: CompletionHandler<Any>) {
        val params = toParams(args)
        // dispatch never answers the completion itself; that is left to the handler.
        activity?.runOnUiThread { handler(action, params, completion) }
    }

    /**
     * A JSON array gives its items as strings; a JSON object is one parameter as Gson writes it, its fields under
     * nameValuePairs (as JSModelNameValuePairs reads them); any other non-null value is one parameter.
     */
    private fun toParams(args: Any?): List<String> = when (args) {
        // For example, a JSONArray of 1 and "a" gives the strings "1" and "a"; a null argument
        // gives an empty list.
        null -> emptyList()
        is JSONArray -> (0 until args.length()).map { args.opt(it)?.toString() ?: "" }
        is JSONObject -> listOf(GsonHelper.gson.toJson(args))
        else -> listOf(args.toString())
    }
}
