/*
 * Stand-in backend's data (see GaiaBackend): users, organisations, menus and what the calls change, held in memory,
 * with a small seed set: a store user and a group user with passwords, a user without a password or shop, two stores.
 */
package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class User(
    val id: String,
    var username: String,
    var phone: String,
    var password: String?,
    var name: String,
    /** "STORE" or "CORPORATION": the kind of organisation the user works in. */
    val orgType: String,
    val orgIds: List<String>,
    var lastLoginOrgId: String? = null,
    /** Menu codes the user may open; the others show in the menu without permission. */
    val perms: Set<String> = MENU_CODES.toSet(),
    /** Push switches; the official-account (Wechat) ones start off, as no user has bound it (card["wechat"]). */
    var messageControl: MutableMap<String, Boolean> = MESSAGE_KEYS.associateWith { !it.endsWith("Wechat") }.toMutableMap(),
    var card: MutableMap<String, String?> = mutableMapOf(),
    var lastLoginTime: String? = null,
    var deviceInfo: Map<String, String>? = null,
)

class Org(val id: String, val name: String, val tags: String, val infoSet: Boolean = true, val children: List<Org> = emptyList())

class Feedback(val typeId: Int, val typeName: String, val content: String, val pictures: List<String>, val time: Long, val userId: String)

class Db {
    val users = LinkedHashMap<String, User>()
    val orgs = ArrayList<Org>()
    /** ticket -> user id */
    val sessions = HashMap<String, String>()
    /** captcha key -> code */
    val captchas = LinkedHashMap<String, String>()
    /** phone -> SMS code */
    val smsCodes = HashMap<String, String>()
    val feedbacks = ArrayList<Feedback>()
    val feedbackTypes = listOf(1 to "功能异常", 2 to "体验建议", 3 to "其他")
    /** OSS access keys handed out by /api/app/oss/sts */
    val ossKeys = HashSet<String>()
    var latestVersion = "1.0.0"
    var updateUrl: String? = null

    fun user(phoneOrName: String) = users.values.firstOrNull { it.username == phoneOrName || it.phone == phoneOrName }
    fun org(id: String?): Org? = allOrgs().firstOrNull { it.id == id }
    fun allOrgs(): List<Org> = orgs.flatMap { listOf(it) + it.children }

    fun login(user: User): String {
        val ticket = UUID.randomUUID().toString().replace("-", "")
        sessions[ticket] = user.id
        user.lastLoginTime = now()
        return ticket
    }

    companion object {
        fun now(): String = time(System.currentTimeMillis())
        /** A moment in the app's date format (yyyy-MM-dd'T'HH:mm:ssZ). */
        fun time(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date(ms))

        fun seed() = Db().apply {
            val s1 = Org("1001", "示例汽车一号店", "STORE")
            val s2 = Org("1002", "示例汽车二号店", "STORE")
            orgs += Org("1000", "示例汽车集团", "CORPORATION", children = listOf(s1, s2))
            users["U001"] = User("U001", "store01", "13800000001", "Gaia2026", "王店长", "STORE", listOf("1001", "1002"), "1001")
            users["U002"] = User("U002", "group01", "13800000002", "Gaia2026", "李经理", "CORPORATION", listOf("1000"), "1000",
                perms = MENU_CODES.toSet() - "CustomerImport")
            users["U003"] = User("U003", "new01", "13800000003", null, "赵顾问", "STORE", listOf("1001"))
        }
    }
}

val MESSAGE_KEYS = listOf("collisionSms", "collisionApp", "collisionWechat", "bookingApp", "bookingWechat", "arrivedSms",
    "arrivedApp", "arrivedWechat", "subsidySms", "subsidyApp", "subsidyWechat", "maintentanceApp", "maintentanceWechat")

/** The workbench: group name -> (menu code, title). */
val MENU_GROUPS = linkedMapOf(
    "Business" to listOf("AppointmentOrder" to "预约单", "AppointmentSchedule" to "预约排班", "MaintainRemind" to "保养提醒",
        "ArriveRemind" to "到店提醒", "AccidentVehicleFollow" to "事故车跟进", "CollisionProcess" to "碰撞线索",
        "CollisionOmission" to "漏报线索", "ManualImport" to "手动录入", "ConfirmSms" to "短信确认", "CustomerImport" to "客户录入"),
    "Verify" to listOf("CouponVerificate" to "卡券核销"),
    "Subsidy" to listOf("SubsidySchedule" to "代步补贴", "RepairSubsidy" to "维修补贴", "ScratchSubsidy" to "划痕补贴",
        "windowSubsidy" to "车窗膜补贴", "FixSubsidy" to "助修补贴", "DiscountSubsidy" to "优惠补贴"),
)
val MENU_CODES = MENU_GROUPS.values.flatten().map { it.first }
