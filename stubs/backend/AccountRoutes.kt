/*
 * Stand-in backend (see GaiaBackend): the account, home and misc endpoints of AccountApi, MainApi and MiscApi.
 */
package backend

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random

private val PHONE = Regex("^1\\d{10}$")

fun GaiaBackend.userInfo(u: User) = mapOf(
    "id" to u.id, "name" to u.name, "username" to u.username, "phone" to u.phone, "userCategory" to u.orgType,
    "hasPassword" to (u.password != null), "active" to true, "businessCard" to mapOf(
        "cardHeadUrl" to u.card["cardHeadUrl"], "cardName" to (u.card["cardName"] ?: u.name),
        "cardPhone" to (u.card["cardPhone"] ?: u.phone), "cardOrgName" to db.org(u.lastLoginOrgId)?.name,
        "cardPost" to u.card["cardPost"]),
    "lastLoginTime" to u.lastLoginTime, "lastLoginOrgId" to u.lastLoginOrgId, "orgType" to u.orgType,
    "canSwitch" to (u.orgIds.size > 1 || db.org(u.orgIds.firstOrNull())?.children?.isNotEmpty() == true),
    // A group's stores come with the group, so a group user can pick one of them.
    "orgs" to u.orgIds.mapNotNull { db.org(it) }.flatMap { listOf(it) + it.children }.map { o ->
        mapOf("orgId" to o.id, "orgName" to o.name, "tags" to o.tags, "orgType" to o.tags, "active" to true, "infoSet" to o.infoSet)
    })

private fun GaiaBackend.loginAnswer(u: User) = mapOf("ticket" to db.login(u), "username" to u.username, "phone" to u.phone,
    "id" to u.id, "hasPassword" to (u.password != null))

private fun GaiaBackend.checkSms(phone: String?, code: String?) {
    if (phone == null || db.smsCodes[phone] == null || db.smsCodes[phone] != code?.trim()) throw Fail(10003, "短信验证码错误，请重新输入")
    db.smsCodes.remove(phone)
}

private fun captchaImage(code: String): String {
    val img = BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply {
        color = Color.WHITE; fillRect(0, 0, 100, 40)
        color = Color.DARK_GRAY; font = Font(Font.MONOSPACED, Font.BOLD, 26); drawString(code, 14, 30)
        dispose()
    }
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "png", out)
    return Base64.getEncoder().encodeToString(out.toByteArray())
}

/** The org tree a user may work in, as the store picker reads it (id, name, tags, childs). */
private fun orgNode(o: Org): Map<String, Any?> = mapOf("id" to o.id, "name" to o.name, "tags" to o.tags, "childs" to o.children.map { orgNode(it) })

internal fun GaiaBackend.accountRoutes() {
    route("GET", "/auth_service/api/captcha/", auth = false) {
        val code = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("")
        val key = UUID.randomUUID().toString()
        db.captchas[key] = code
        mapOf("captcha_key" to key, "captcha_img" to captchaImage(code))
    }
    route("POST", "/auth_service/api/verify_code/", auth = false) { c ->
        val key = c.need("captcha_key")
        val phone = c.need("phone")
        if (!db.captchas[key].equals(c.str("captcha"), ignoreCase = true)) throw Fail(10004, "图形验证码错误")
        db.captchas.remove(key)
        if (!PHONE.matches(phone)) throw Fail(10006, "手机号格式错误")
        db.smsCodes[phone] = (1..6).map { Random.nextInt(10) }.joinToString("")
        null
    }
    route("POST", "/api/app/user/login/username", auth = false) { c ->
        val key = c.str("captchaKey")
        if (key == null || !db.captchas[key].equals(c.str("captcha"), ignoreCase = true)) throw Fail(10004, "图形验证码错误")
        db.captchas.remove(key)
        val u = db.user(c.need("username"))
        if (u == null || u.password == null || u.password != c.str("password")) throw Fail(10001, "用户名或密码错误")
        loginAnswer(u)
    }
    route("POST", "/api/app/user/login/phone", auth = false) { c ->
        val phone = c.need("phone")
        checkSms(phone, c.str("verifyCode"))
        loginAnswer(db.user(phone) ?: throw Fail(10001, "该手机号未注册"))
    }
    route("GET", "/api/app/user/info/after-login") { c ->
        val u = c.user
        if (c.query["orgType"] != null && c.query["orgType"] != u.orgType) throw Fail(10002, "该账号无此类型机构的权限")
        userInfo(u)
    }
    route("GET", "/api/app/user/user-org") { c ->
        val u = c.user
        u.orgIds.mapNotNull { db.org(it) }.filter { c.query["orgType"] == null || it.tags == c.query["orgType"] || it.children.isNotEmpty() }
            .map { orgNode(it) }
    }
    route("PATCH", "/api/app/user/check-org") { c ->
        val u = c.user
        val org = db.org(c.need("orgId")) ?: throw Fail(10007, "机构不存在")
        val allowed = u.orgIds.flatMap { id -> db.org(id)?.let { listOf(it) + it.children }.orEmpty() }
        if (org !in allowed) throw Fail(10005, "无权限切换至该机构")
        u.lastLoginOrgId = org.id
        null
    }
    route("GET", "/api/app/user/logout") { c -> db.sessions.remove(c.ticket); null }
    route("POST", "/api/app/user/set-password") { c ->
        val u = c.user
        u.password = c.need("password")
        userInfo(u)
    }
    route("PATCH", "/api/app/user/reset-password") { c ->
        val u = c.user
        val old = c.str("oldPassword")
        if (old != null && old != u.password) throw Fail(10008, "原密码错误")
        u.password = c.need("password")
        null
    }
    route("PATCH", "/api/app/user/phone") { c ->
        val u = c.user
        val phone = c.need("phone")
        checkSms(phone, c.str("verifyCode"))
        if (db.user(phone)?.let { it !== u } == true) throw Fail(10011, "该手机号已被使用")
        u.phone = phone
        null
    }
    route("PATCH", "/api/app/user/card") { c ->
        val u = c.user
        for (k in listOf("cardHeadUrl", "cardName", "cardPost", "cardPhone")) c.str(k)?.let { u.card[k] = it }
        null
    }
    route("GET", "/api/app/user/info/message-control") { c -> c.user.messageControl }
    route("PATCH", "/api/app/user/message-control") { c ->
        val u = c.user
        val changes = c.json.getAsJsonObject("messageControl") ?: throw Fail(400, "缺少参数messageControl")
        for ((k, v) in changes.entrySet()) {
            if (v.asBoolean && k.endsWith("Wechat") && u.card["wechat"] == null) throw Fail(10109, "未绑定公众号")
            u.messageControl[k] = v.asBoolean
        }
        null
    }
    route("GET", "/api/app/feedback/type") { db.feedbackTypes.map { (id, name) -> mapOf("id" to id, "key" to "T$id", "name" to name) } }
    route("POST", "/api/app/feedback/submit") { c ->
        val type = db.feedbackTypes.firstOrNull { it.first == c.json.get("typeId")?.asInt } ?: throw Fail(400, "请选择问题类型")
        val pictures = c.json.getAsJsonArray("pictures")?.map { it.asString }.orEmpty()
        db.feedbacks += Feedback(type.first, type.second, c.need("content"), pictures, System.currentTimeMillis(), c.user.id)
        null
    }
    route("GET", "/api/app/feedback/myself") { c ->
        val size = c.query["pageSize"]?.toIntOrNull() ?: 10
        val before = c.query["preTime"]?.toLongOrNull() ?: Long.MAX_VALUE
        val mine = db.feedbacks.filter { it.userId == c.user.id && it.time < before }.sortedByDescending { it.time }
        val pageItems = mine.take(size)
        mapOf("list" to pageItems.map {
            mapOf("typeName" to it.typeName, "status" to 0, "content" to it.content, "feedbackTime" to Db.time(it.time), "pictures" to it.pictures)
        }, "lastTime" to pageItems.lastOrNull()?.time, "hasNext" to (mine.size > size))
    }
}

internal fun GaiaBackend.mainRoutes() {
    route("GET", "/api/app/menu/user/tree") { c ->
        val u = c.user
        val workbench = MENU_GROUPS.map { (group, items) ->
            mapOf("id" to group, "name" to group, "title" to group, "type" to "MENU", "visible" to true, "auth" to true,
                "children" to items.map { (code, title) ->
                    mapOf("id" to code, "name" to code, "title" to title, "type" to "MENU", "visible" to true, "auth" to (code in u.perms),
                        "children" to MENU_BUTTONS[code].orEmpty().map { (b, t) -> mapOf("id" to b, "name" to b, "title" to t, "type" to "BUTTON", "visible" to true, "auth" to true) })
                })
        } + mapOf("id" to "CustomerVehicle", "name" to "CustomerVehicle", "title" to "客户车辆", "type" to "MENU", "visible" to false,
            "auth" to true, "children" to listOf("CustomerManage" to listOf("CustomerEdit"), "VehicleManage" to listOf("VehicleEdit")).map { (m, b) ->
                mapOf("id" to m, "name" to m, "title" to m, "type" to "MENU", "visible" to false, "auth" to true, "children" to buttons(b, true))
            })
        val app = listOf(mapOf("id" to "Workbench", "name" to "Workbench", "title" to "工作台", "type" to "MENU", "visible" to true,
            "auth" to true, "children" to workbench),
            mapOf("id" to "StatData", "name" to "StatData", "title" to "数据", "type" to "MENU", "visible" to true, "auth" to true))
        // Store users read the "SaasAppGroup" root, group users the "SaasApp" root.
        mapOf("list" to listOf(mapOf("id" to u.id, "name" to if (u.orgType == "STORE") "SaasAppGroup" else "SaasApp",
            "title" to "Gaia", "type" to "MENU", "visible" to true, "auth" to true, "children" to app)))
    }
    route("GET", "/api/app/stat/pending/count") { c -> pendingCount(c.user) }
    route("POST", "/api/app/user/info/device") { c ->
        c.user.deviceInfo = c.json.entrySet().associate { it.key to it.value.asString }
        null
    }
    route("GET", "/api/app/version/check", auth = false) {
        mapOf("update" to (db.updateUrl != null), "action" to false, "title" to "发现新版本", "versionNumber" to db.latestVersion,
            "frequency" to "ONCE", "url" to db.updateUrl, "shortUrl" to db.updateUrl, "description" to "问题修复与体验优化")
    }
    route("GET", "/api/app/oss/sts") { c ->
        val keyId = "STS." + UUID.randomUUID().toString().replace("-", "").take(16)
        db.ossKeys += keyId
        mapOf("accessKeyId" to keyId, "accessKeySecret" to UUID.randomUUID().toString(), "securityToken" to UUID.randomUUID().toString(),
            "bucket" to if (c.query["authType"] == "PUBLIC") "gaia-public" else "gaia-private", "endPoint" to ossEndpoint,
            "expiration" to Db.now())
    }
    route("POST", "/api/app/accident-clue/message/analysis/check") { c ->
        val msg = c.need("message")
        // A text that names a plate and an accident reads as a rescue clue worth offering for entry; the answer is the
        // record id under which the app then asks for its analysis.
        if (Regex("[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5,6}").containsMatchIn(msg) && (msg.contains("事故") || msg.contains("碰撞")))
            "CLIP" + Integer.toHexString(msg.hashCode()) else null
    }
}

private fun buttons(names: List<String>, auth: Boolean) =
    names.map { mapOf("id" to it, "name" to it, "title" to it, "type" to "BUTTON", "visible" to false, "auth" to auth) }

/** Pending counts per workbench badge; each feature's records add to them as they land. */
fun GaiaBackend.pendingCount(u: User): Map<String, String> = pendingCounters.mapValues { (_, f) -> f(u).toString() }
