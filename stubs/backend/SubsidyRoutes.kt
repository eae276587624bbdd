/*
 * Stand-in backend (see GaiaBackend): the subsidy application endpoints of TravelSubsidyApi, RepairSubsidyApi,
 * ScratchSubsidyApi, WindowSubsidyApi, FixSubsidyApi and DiscountSubsidyApi. Each store holds applications of the six
 * kinds (travel, repair, scratch, window, fix, discount); lists are filtered by status and search text and paged by the
 * preTime cursor, submitting materials moves an application to audit, and the workbench badges count the applications
 * still to be submitted. Field names are the app's model property names.
 */
package backend

import java.text.SimpleDateFormat
import java.util.Locale

private const val TO_APPLY = "TO_APPLY"
private const val TO_AUDIT = "BIZ_TO_AUDIT"
private const val REJECT = "REJECT"
private const val TO_SETTLE = "TO_SETTLE"
private const val SETTLED = "SETTLED"

/** Subsidy paid per approved day of a travel (代步) application. */
private const val TRAVEL_DAILY_RATE = 100.0

/** The kinds in the endpoint paths, with the workbench badge that counts their applications to submit. */
private val KINDS = linkedMapOf(
    "travel" to "travelSubsidy", "repair" to "subsidyRepair", "scratch" to "subsidyScratch",
    "window" to "subsidyWindow", "fix" to "subsidyFix", "discount" to "subsidyDiscount",
)

class SubsidyApplication(
    val id: String, val kind: String, val orgId: String, val recordNo: String,
    val vin: String, val plateNumber: String, val vehicleBrand: String, val vehicleSerial: String, val vehicleType: String,
    var vehicleOwnerName: String, var vehicleOwnerPhone: String, val checkTime: String, val checkType: String,
    val maxDeduction: Double, var status: String,
) {
    var submitterName: String? = null
    var submitterPhone: String? = null
    var submitTime: String? = null
    var repairAmount: String? = null
    var repairCertificate: List<String> = emptyList()
    var authType: String = "PRIVATE"
    var settleTime: String? = null
    var settleWay: String? = null
    var settleType: String? = null
    var rejectReason: String? = null
    // travel (代步) only
    var enterTime: String? = null
    var outTime: String? = null
    var waitDays: String? = null
    var applySubsidyDays: String? = null
    var applySubsidyAmount: String? = null
    var subsidyDays: String? = null
    var subsidyAmount: String? = null
    var repairDays: String? = null

    fun json(): Map<String, Any?> = linkedMapOf(
        "id" to id, "recordNo" to recordNo, "vin" to vin, "vehicleBrand" to vehicleBrand, "vehicleSerial" to vehicleSerial,
        "vehicleType" to vehicleType, "vehicleOwnerName" to vehicleOwnerName, "vehicleOwnerPhone" to vehicleOwnerPhone,
        "plateNumber" to plateNumber, "submitterName" to submitterName, "submitterPhone" to submitterPhone,
        "submitTime" to submitTime, "checkTime" to checkTime, "checkType" to checkType, "repairAmount" to repairAmount,
        "repairCertificate" to repairCertificate, "authType" to authType, "maxDeduction" to maxDeduction, "status" to status,
        "settleTime" to settleTime, "settleWay" to settleWay, "settleType" to settleType, "rejectReason" to rejectReason,
    ) + if (kind != "travel") emptyMap() else linkedMapOf(
        "enterTime" to enterTime, "outTime" to outTime, "waitDays" to waitDays, "applySubsidyDays" to applySubsidyDays,
        "applySubsidyAmount" to applySubsidyAmount, "subsidyDays" to subsidyDays, "subsidyAmount" to subsidyAmount,
        "repairDays" to repairDays,
    )
}

class SubsidyData {
    val applications = ArrayList<SubsidyApplication>()
    private var next = 1

    fun add(kind: String, org: String, plate: String, owner: String, phone: String, status: String, daysAgo: Int,
            apply: SubsidyApplication.() -> Unit = {}) {
        val n = next++
        applications += SubsidyApplication(
            "$kind-$n", kind, org, "SB${kind.take(2).uppercase()}${20240000 + n}", "LSVAU2180N${(2100000 + n * 137).toString().takeLast(7)}",
            plate, listOf("大众", "丰田", "本田")[n % 3], listOf("帕萨特", "凯美瑞", "雅阁")[n % 3], "2022款 2.0T",
            owner, phone, Db.time(System.currentTimeMillis() - daysAgo * DAY - n * 60_000L), if (n % 2 == 0) "SCAN" else "INPUT",
            listOf(500.0, 800.0, 1200.0)[n % 3], status,
        ).apply(apply)
    }

    fun seed() {
        for (kind in KINDS.keys) {
            add(kind, "1001", "沪A1${kind.length}001", "周一", "13912340001", TO_APPLY, 1)
            add(kind, "1001", "沪A1${kind.length}002", "吴二", "13912340002", TO_APPLY, 2) {
                submitted("王店长", "13800000001", 3); status = TO_APPLY; rejectReason = "维修凭证不清晰，请重新上传"
            }
            add(kind, "1001", "沪A1${kind.length}003", "郑三", "13912340003", TO_AUDIT, 4) { submitted("王店长", "13800000001", 3) }
            add(kind, "1001", "沪A1${kind.length}004", "冯四", "13912340004", TO_SETTLE, 8) {
                submitted("王店长", "13800000001", 7); approve(); settleType = "STORE"; settleWay = "OFF_LINE"
            }
            add(kind, "1001", "沪A1${kind.length}005", "陈五", "13912340005", SETTLED, 20) {
                submitted("王店长", "13800000001", 18); approve(); settleType = "STORE"; settleWay = "OFF_LINE"
                settleTime = Db.time(System.currentTimeMillis() - 10 * DAY)
            }
            add(kind, "1001", "沪A1${kind.length}006", "褚六", "13912340006", REJECT, 30) {
                submitted("王店长", "13800000001", 28); rejectReason = "超出补贴有效期"
            }
            add(kind, "1002", "沪B2${kind.length}001", "卫七", "13912340007", TO_APPLY, 1)
            add(kind, "1002", "沪B2${kind.length}002", "蒋八", "13912340008", TO_AUDIT, 5) { submitted("王店长", "13800000001", 4) }
        }
    }

    private fun SubsidyApplication.submitted(name: String, phone: String, daysAgo: Int) {
        submitterName = name; submitterPhone = phone
        submitTime = Db.time(System.currentTimeMillis() - daysAgo * DAY)
        repairAmount = "${(maxDeduction * 2).toInt()}.00"
        repairCertificate = listOf("subsidy/$id/certificate-1.jpg")
        if (kind == "travel") {
            enterTime = Db.time(System.currentTimeMillis() - (daysAgo + 5) * DAY)
            outTime = Db.time(System.currentTimeMillis() - daysAgo * DAY)
            repairDays = "5"; waitDays = "0"; applySubsidyDays = "3"; applySubsidyAmount = "${3 * TRAVEL_DAILY_RATE}"
        }
    }

    private fun SubsidyApplication.approve() {
        if (kind == "travel") { subsidyDays = applySubsidyDays; subsidyAmount = applySubsidyAmount }
    }

    companion object {
        const val DAY = 24L * 60 * 60 * 1000
    }
}

private fun parseTime(s: String?): Long? =
    s?.let { runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(it)!!.time }.getOrNull() }

private val subsidyData = java.util.WeakHashMap<GaiaBackend, SubsidyData>()

val GaiaBackend.subsidy: SubsidyData get() = subsidyData.getOrPut(this) { SubsidyData().apply { seed() } }

internal fun GaiaBackend.subsidyRoutes() {
    val data = subsidy
    fun store(c: Call) = c.user.lastLoginOrgId ?: throw Fail(10010, "请先选择门店")
    /** The newest activity of an application: its submission, else its check-code verification. */
    fun sortTime(a: SubsidyApplication) = a.submitTime ?: a.checkTime
    fun mine(c: Call, kind: String) = data.applications.filter { it.kind == kind && it.orgId == store(c) }
    fun application(c: Call, kind: String, id: String?) =
        mine(c, kind).firstOrNull { it.id == id } ?: throw Fail(10404, "补贴申请不存在")

    for ((kind, badge) in KINDS) {
        pendingCounters[badge] = { u -> data.applications.count { it.kind == kind && it.orgId == u.lastLoginOrgId && it.status == TO_APPLY } }

        route("GET", "/api/app/subsidy/$kind/list") { c ->
            val key = c.query["search"]?.trim()?.takeIf { it.isNotEmpty() }
            val found = mine(c, kind).filter {
                key == null || it.vin.contains(key, true) || it.plateNumber.contains(key, true) ||
                    it.vehicleOwnerName.contains(key) || it.vehicleOwnerPhone.contains(key)
            }
            val status = c.query["status"]?.takeIf { it.isNotEmpty() }
            val sorted = found.filter { status == null || it.status == status }
                .sortedWith(compareByDescending<SubsidyApplication> { parseTime(sortTime(it)) ?: 0L }.thenByDescending { it.id })
            // preTime is the lastTime of the page before: the next page starts after that application.
            val before = c.query["preTime"]?.takeIf { it.isNotEmpty() }
            val rest = if (before == null) sorted else sorted.dropWhile { "${sortTime(it)}|${it.id}" != before }.drop(1)
            val size = c.query["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
            val pageItems = rest.take(size)
            mapOf(
                "pageList" to mapOf(
                    "list" to pageItems.map { it.json() }, "hasNext" to (rest.size > size), "total" to sorted.size,
                    "lastTime" to pageItems.lastOrNull()?.let { "${sortTime(it)}|${it.id}" },
                ),
                "statData" to mapOf(
                    "toApply" to found.count { it.status == TO_APPLY }, "toAudit" to found.count { it.status == TO_AUDIT },
                    "reject" to found.count { it.status == REJECT }, "toSettle" to found.count { it.status == TO_SETTLE },
                    "settled" to found.count { it.status == SETTLED },
                ),
            )
        }

        route("GET", "/api/app/subsidy/$kind/detail/{id}") { c -> application(c, kind, c.groups[0]).json() }

        route("POST", "/api/app/subsidy/$kind/info/{id}") { c ->
            val a = application(c, kind, c.groups[0])
            if (a.status != TO_APPLY && a.status != TO_AUDIT) throw Fail(10400, "当前状态不可提交维修资料")
            val amount = c.str("repairAmount")?.takeIf { it.isNotBlank() } ?: a.repairAmount
            val pictures = c.json.getAsJsonArray("repairCertificate")?.mapNotNull { p -> p.takeIf { !it.isJsonNull }?.asString }
                ?.takeIf { it.isNotEmpty() } ?: a.repairCertificate
            if (amount.isNullOrBlank() || amount.toDoubleOrNull() == null) throw Fail(10400, "请输入正确的维修金额")
            if (pictures.isEmpty()) throw Fail(10400, "请上传维修凭证")
            if (kind == "travel") {
                val enter = c.str("enterTime") ?: a.enterTime
                val out = c.str("outTime") ?: a.outTime
                val days = c.str("subsidyDays")?.toIntOrNull() ?: throw Fail(10400, "请输入申请补贴天数")
                val start = parseTime(enter) ?: throw Fail(10400, "请选择进出厂时间")
                val end = parseTime(out) ?: throw Fail(10400, "请选择进出厂时间")
                val repairDays = ((end - start) / SubsidyData.DAY).toInt()
                if (days <= 0 || days > repairDays) throw Fail(10400, "不能超过维修天数，请核对修改")
                a.enterTime = enter; a.outTime = out; a.repairDays = repairDays.toString()
                a.waitDays = c.str("waitDays")
                a.applySubsidyDays = days.toString()
                a.applySubsidyAmount = travelAmount(a, days).toString()
            }
            a.repairAmount = amount
            a.repairCertificate = pictures
            a.submitterName = c.user.name
            a.submitterPhone = c.user.phone
            a.submitTime = Db.now()
            a.rejectReason = null
            a.status = TO_AUDIT
            null
        }
    }

    route("GET", "/api/app/subsidy/travel/apply/check") { c ->
        val a = application(c, "travel", c.query["id"])
        val start = parseTime(c.query["enterTime"]) ?: throw Fail(10400, "请选择进厂时间")
        val end = parseTime(c.query["outTime"]) ?: throw Fail(10400, "请选择出厂时间")
        if (end <= start) throw Fail(10400, "出厂时间需晚于进厂时间")
        if (c.query["vin"] != a.vin) throw Fail(10400, "车架号与补贴申请不一致")
        val overlap = data.applications.any {
            it.kind == "travel" && it.id != a.id && it.vin == a.vin && it.status != REJECT &&
                (parseTime(it.enterTime) ?: Long.MAX_VALUE) < end && (parseTime(it.outTime) ?: Long.MIN_VALUE) > start
        }
        if (overlap) throw Fail(10400, "该时间段已申请过代步补贴")
        true
    }

    route("GET", "/api/app/subsidy/travel/calc/{id}/{subsidyDays}") { c ->
        val a = application(c, "travel", c.groups[0])
        val days = c.groups[1].toIntOrNull()?.takeIf { it > 0 } ?: throw Fail(10400, "请输入申请补贴天数")
        travelAmount(a, days)
    }
}

/** Travel subsidy: a fixed rate per day, at most the application's maximum deduction. */
private fun travelAmount(a: SubsidyApplication, days: Int): Double = minOf(days * TRAVEL_DAILY_RATE, a.maxDeduction)
