/*
 * Stand-in for the Gaia backend (the real server can't be had here): a small in-memory HTTP server on 127.0.0.1
 * that answers the app's Retrofit endpoints from the data it holds. It checks the credentials and the captcha and
 * SMS codes it issued, keeps records, filters and pages lists by the request's parameters and applies updates, so
 * the next read shows them. It also stores the objects the OSS SDK puts to it and serves them back.
 * Start it with GaiaBackend.start(); point the app at it with -Dgaia.baseUrl=<its url> (see CoreNetDataProvider).
 */
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class Fail(val code: Int, message: String) : RuntimeException(message)

class Call(val method: String, val path: String, val query: Map<String, String>, val body: JsonElement,
           val ticket: String?, val groups: List<String>, val backend: GaiaBackend) {
    val json: JsonObject get() = if (body.isJsonObject) body.asJsonObject else JsonObject()
    fun str(key: String): String? = json.get(key)?.takeIf { !it.isJsonNull }?.asString
    fun need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "缺少参数$key")
    /** The logged-in user of this request's ticket, or a 401 answer. */
    val user: User get() = ticket?.let { backend.db.sessions[it] }?.let { backend.db.users[it] } ?: throw Fail(401, "登录已失效，请重新登录")
}

private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (Call) -> Any?)

class GaiaBackend(var db: Db = Db.seed()) {
    private val routes = ArrayList<Route>()
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null
    /** The OSS endpoint handed to the app; its requests reach this server through the proxy setting of [startForApp]. */
    val ossEndpoint = "http://oss.gaia.test"

    /** Objects stored through the OSS API: object key -> bytes. */
    val objects = HashMap<String, ByteArray>()
    /** Workbench badge name -> count for a user; each feature's records add theirs. */
    val pendingCounters = LinkedHashMap<String, (User) -> Int>()
    lateinit var baseUrl: String
        private set

    init {
        accountRoutes()
        mainRoutes()
        appointmentRoutes()
        searchRoutes()
        qrcodeRoutes()
        serviceRoutes()
        subsidyRoutes()
        rescueRoutes()
    }

    fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, Regex(path.replace(Regex("\\{[a-zA-Z]+\\}"), "([^/]+)")), auth, handler)
    }

    /** Listens on [port] of 127.0.0.1, or on a free one when it is 0. */
    fun start(port: Int = 0): GaiaBackend {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> synchronized(this) { serve(ex) } }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "gaia-backend").apply { isDaemon = true } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return this
    }

    fun stop() = server?.stop(0)

    private fun serve(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        val query = parseQuery(ex.requestURI.rawQuery)
        val bytes = ex.requestBody.readBytes()
        if (!path.startsWith("/api/") && !path.startsWith("/auth_service/")) return serveObject(ex, method, path, query, bytes)
        val ticket = ex.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("ticket=") }?.removePrefix("ticket=")?.takeIf { it.isNotEmpty() }
        val body = if (bytes.isEmpty()) JsonNull.INSTANCE else runCatching { JsonParser.parseString(String(bytes)) }.getOrDefault(JsonNull.INSTANCE)
        val answer = JsonObject()
        var status = 200
        val route = routes.firstOrNull { it.method == method && it.pattern.matches(path) }
        try {
            if (route == null) throw Fail(404, "接口不存在: $method $path")
            val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            val call = Call(method, path, query, body, ticket, groups, this)
            if (route.auth) call.user
            answer.addProperty("code", 0)
            answer.add("data", gson.toJsonTree(route.handler(call)))
            answer.add("msg", JsonNull.INSTANCE)
        } catch (f: Fail) {
            if (f.code == 401) status = 401
            answer.addProperty("code", f.code)
            answer.add("data", JsonNull.INSTANCE)
            answer.addProperty("msg", f.message)
        }
        send(ex, status, gson.toJson(answer).toByteArray(), "application/json; charset=UTF-8")
    }

    /** The OSS side: PUT stores an object under its key, GET serves it back while the signature's key is known. */
    private fun serveObject(ex: HttpExchange, method: String, path: String, query: Map<String, String>, bytes: ByteArray) {
        val key = URLDecoder.decode(path.trimStart('/'), "UTF-8")
        when (method) {
            "PUT" -> {
                // Every PUT is stored as sent, with no check of its Authorization signature,
                // unlike OSS, which rejects a request whose signature does not match.
                objects[key] = bytes
                // The ETag is the quoted Java hash code of the bytes and the request id is the
                // hash of the key, so it repeats for every PUT of the same key; OSS gives the
                // content's MD5 as the ETag of a simple upload and a fresh id for each request.
                ex.responseHeaders.add("ETag", "\"${bytes.contentHashCode()}\"")
                ex.responseHeaders.add("x-oss-request-id", key.hashCode().toString())
                send(ex, 200, ByteArray(0), "application/octet-stream")
            }
            "GET", "HEAD" -> {
                val data = objects[key]
                val signedBy = query["OSSAccessKeyId"]
                // Only the OSSAccessKeyId of a signed URL is checked, not its Signature or
                // Expires, and a GET without one is served; OSS refuses an expired or wrongly
                // signed URL. Every object comes back as image/jpeg, where OSS returns the
                // Content-Type stored with it.
                if (data == null || (signedBy != null && signedBy !in db.ossKeys)) send(ex, 404, ByteArray(0), "text/plain")
                else send(ex, 200, data, "image/jpeg")
            }
            else -> send(ex, 405, ByteArray(0), "text/plain")
        }
    }

    private fun send(ex: HttpExchange, status: Int, data: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) ex.responseBody.use { it.write(data) }
        ex.close()
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    companion object {
        /** Starts a backend with the seed data (on [port], or a free one) and points the app's Retrofit base URL at it. */
        @JvmStatic
        /**
         * Starts it and points the app at it: the API by gaia.baseUrl, and the OSS endpoint that the sts call hands out
         * ([ossEndpoint], a name the OSS SDK treats as a custom domain) by this JVM's HTTP proxy setting.
         */
        fun startForApp(port: Int = 0): GaiaBackend = GaiaBackend().start(port).also {
            System.setProperty("gaia.baseUrl", it.baseUrl)
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", it.baseUrl.substringAfterLast(':').trimEnd('/'))
        }
    }
}

/** One page of a list, by the app's pageNum/pageSize (or pageIndex) parameters, as the app's PageList reads it. */
fun <T> page(items: List<T>, query: Map<String, String>): Map<String, Any?> {
    val size = (query["pageSize"] ?: query["size"])?.toIntOrNull() ?: 10
    val num = (query["pageNum"] ?: query["pageIndex"] ?: query["page"])?.toIntOrNull() ?: 1
    val from = ((num - 1) * size).coerceIn(0, items.size)
    val to = (from + size).coerceAtMost(items.size)
    return mapOf("list" to items.subList(from, to), "total" to items.size, "pageNum" to num, "pageSize" to size, "hasNext" to (to < items.size))
}
