/*
 * Stand-in backend (see GaiaBackend): the collision-clue endpoints of RescueApi and RescueInputApi: the clues of each
 * store with their follow-ups, arrival, insurer push, assignee, audit and operation records; the missed-collision
 * reports; the insurer SMS waiting for confirmation, the text analysis, manual import and merge. Field names are the
 * app's model property names. Workbench badges: collisionNum (pending clues), unconfirmedSms (SMS to confirm).
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
private fun isoNow(): String = SimpleDateFormat(ISO_FORMAT, Locale.US).format(Date())

class Clue(val id: Int, val orgId: String, var contactPerson: String?, var contactPhone: String?, var messageType: Int,
           var status: String, var source: String, var occurTime: String, var collisionAddress: String?) {
    var vin: String? = null
    var plateNumber: String? = null
    var vehicleBrand: String? = null
    var vehicleSerial: String? = null
    var vehicleModel: String? = null
    var ownerName: String? = null
    var ownerPhone: String? = null
    var hasTerminal = false
    var latitude = 30.66
    var longitude = 104.06
    var followType: String? = null
    var followRemark: String? = null
    var notBackType: String? = null
    var notBackReason: String? = null
    /** NONE, UNACK (needs the billing confirmation) or ACK */
    var payConfirm = "NONE"
    var assigneeId: String? = null
    var assigneeName: String? = null
    var assigneePhone: String? = null
    var insuranceIsPush: Boolean? = null
    var insurancePushTime: String? = null
    var insuranceCompany: String? = null
    var ownerInsureCompany: String? = null
    var arrive: Map<String, Any?>? = null
    var auditStatus: String? = null
    var videoUrl: String? = null
    var audioUrl: String? = null
    /** Where the vehicle is often parked: name, latitude, longitude, parkCount, parkTime. */
    val nearParks = ArrayList<Map<String, Any?>>()
    var rejectType: String? = null
    var rejectReason: String? = null
    /** Days (yyyy-MM-dd) the vehicle's terminal reported it at the store. */
    val gpsArriveDays = HashSet<String>()
    val follows = ArrayList<Map<String, Any?>>()
    val operations = ArrayList<Map<String, Any?>>()
    val receiveTime: String = occurTime
}

class Omission(val id: Int, val orgId: String, var fields: MutableMap<String, Any?>, var status: String, var reportTime: String) {
    var reason: String? = null
    var operator: String? = null
    var operateTime: String? = null
}

class Sms(val smsId: String, val orgId: String, val fields: Map<String, Any?>)

class RescueData {
    val clues = ArrayList<Clue>()
    val omissions = ArrayList<Omission>()
    val sms = ArrayList<Sms>()
    var nextClue = 1001
    var nextOmission = 1
    val insurers = listOf("中国人民财产保险" to "人保", "中国平安财产保险" to "平安", "太平洋财产保险" to "太平洋", "中华联合财产保险" to "中华联合")

    fun seed() {
        fun clue(org: String, person: String, phone: String, type: Int, status: String, time: String, addr: String, plate: String, vin: String) =
            Clue(nextClue++, org, person, phone, type, status, "LXT", time, addr).also {
                it.plateNumber = plate; it.vin = vin; it.vehicleBrand = "丰田"; it.vehicleSerial = "凯美瑞"; it.vehicleModel = "2023款 2.0G"
                it.ownerName = person; it.ownerPhone = phone
                clues += it
            }
        clue("1001", "张三", "13900000001", 0, "PENDING", "2024-06-03T09:20:00+0800", "成都市武侯区天府大道100号", "川A12345", "LFV2A21K8M3000001")
            .apply { hasTerminal = true; gpsArriveDays += "2024-06-04"; payConfirm = "UNACK" }
        clue("1001", "李四", "13900000002", 1, "PENDING", "2024-06-02T14:05:00+0800", "成都市高新区科华南路8号", "川A23456", "LFV2A21K8M3000002")
        clue("1001", "王五", "13900000003", 4, "FOLLOWING", "2024-06-01T08:40:00+0800", "成都市锦江区东大街1号", "川A34567", "LFV2A21K8M3000003")
            .apply { followType = "FOLLOW_REMARK_1"; followRemark = "客户考虑中"; follows += follow("FOLLOW_REMARK_1", "王店长", "客户考虑中", occurTime)
                nearParks += mapOf("name" to "春熙路停车场", "latitude" to 30.657, "longitude" to 104.081, "parkCount" to 12, "parkTime" to "18:00-08:00")
                nearParks += mapOf("name" to "建设路停车场", "latitude" to 30.676, "longitude" to 104.104, "parkCount" to 5, "parkTime" to "09:00-17:00") }
        clue("1001", "赵六", "13900000004", 0, "ARRIVED", "2024-05-28T17:30:00+0800", "成都市青羊区人民中路2号", "川A45678", "LFV2A21K8M3000004")
            .apply { arrive = mapOf("arriveTime" to "2024-05-29T10:00:00+0800", "repair" to true, "amount" to 3200.0, "firstArrivedMode" to "MANUAL",
                "arrivePicture" to emptyList<String>(), "amountPicture" to emptyList<String>()) }
        clue("1001", "孙七", "13900000005", 2, "FOLLOWING", "2024-05-20T11:00:00+0800", "成都市金牛区一环路北", "川A56789", "LFV2A21K8M3000005")
            .apply { auditStatus = "REJECT"; rejectType = "OTHER"; rejectReason = "到店凭证不清晰" }
        clue("1002", "周八", "13900000006", 0, "PENDING", "2024-06-03T12:00:00+0800", "成都市双流区机场路3号", "川B11111", "LFV2A21K8M3000006")
        clue("1002", "吴九", "13900000007", 1, "NOT_BACK", "2024-05-30T16:45:00+0800", "成都市温江区光华大道5号", "川B22222", "LFV2A21K8M3000007")
            .apply { notBackType = "REASON_OTHER"; notBackReason = "在外地维修" }
        clues.forEach { it.operations += op("CREATE", "线索生成", "系统", it.occurTime) }

        fun omission(org: String, status: String, owner: String, phone: String, vin: String, time: String) {
            omissions += Omission(nextOmission++, org, mutableMapOf("ownerName" to owner, "ownerPhone" to phone, "vin" to vin,
                "omissionType" to "VENDOR_INSURANCE", "collisionAddress" to "成都市武侯区二环路南", "collisionTime" to time,
                "repairTime" to time, "repairAmount" to 1500.0, "picture" to emptyList<String>()), status, time).also {
                if (status != "待审核") { it.operator = "审核员"; it.operateTime = time }
                if (status == "已驳回" || status == "漏报无效") it.reason = "资料不完整"
            }
        }
        omission("1001", "待审核", "陈一", "13700000001", "LFV2A21K8M3000101", "2024-06-01T10:00:00+0800")
        omission("1001", "已驳回", "陈二", "13700000002", "LFV2A21K8M3000102", "2024-05-25T10:00:00+0800")
        omission("1001", "漏报有效", "陈三", "13700000003", "LFV2A21K8M3000103", "2024-05-20T10:00:00+0800")
        omission("1002", "待审核", "陈四", "13700000004", "LFV2A21K8M3000104", "2024-05-18T10:00:00+0800")

        fun sms(id: String, org: String, person: String, phone: String, plate: String, time: String) {
            val msg = "【人保】您好，${person}（$phone）驾驶的${plate}于${time.take(10)}在成都市高新区天府三街发生事故，请联系处理。"
            this.sms += Sms(id, org, mapOf("smsId" to id, "insuranceCompany" to "中国人民财产保险", "occurTime" to time,
                "accidentAddress" to "成都市高新区天府三街", "contactPerson" to person, "contactPhone" to phone, "plateNumber" to plate,
                "pushTime" to time, "msg" to msg))
        }
        sms("SMS1", "1001", "刘一", "13600000001", "川A88881", "2024-06-03T08:00:00+0800")
        sms("SMS2", "1001", "刘二", "13600000002", "川A88882", "2024-06-02T08:00:00+0800")
        sms("SMS3", "1001", "刘三", "13600000003", "川A88883", "2024-06-01T08:00:00+0800")
        sms("SMS4", "1002", "刘四", "13600000004", "川B88884", "2024-06-01T09:00:00+0800")
    }
}

private fun follow(type: String?, name: String, remark: String?, time: String) =
    mapOf("type" to type, "operatorName" to name, "operationTime" to time, "remark" to remark)

private fun op(type: String, content: String, name: String, time: String = isoNow()) =
    mapOf("type" to type, "content" to content, "name" to name, "time" to time)

/** The stores a request works on: the current store, or the stores of the current group. */
private fun GaiaBackend.storesOf(c: Call): List<String> {
    val org = db.org(c.user.lastLoginOrgId) ?: return emptyList()
    return if (org.children.isEmpty()) listOf(org.id) else org.children.map { it.id }
}

/** Keyset paging by a time field, newest first: items older than preTime, pageSize of them. */
private fun <T> timePage(items: List<T>, preTime: String?, size: Int, time: (T) -> String): Map<String, Any?> {
    val sorted = items.sortedByDescending(time).filter { preTime.isNullOrEmpty() || time(it) < preTime }
    val pageItems = sorted.take(size)
    return mapOf("list" to pageItems, "hasNext" to (sorted.size > size), "total" to items.size,
        "lastTime" to pageItems.lastOrNull()?.let(time))
}

/** The sources of a missed-collision report: the app sends the code and shows the name. */
private val OMISSION_SOURCES = mapOf("VENDOR_AFTER_SALE" to "厂商系统售后部", "OWNER_FEEDBACK" to "车主直接反馈", "VENDOR_INSURANCE" to "厂商系统保险部")

/** The buttons under a workbench item (menu code -> (button code, title)): what a user may do on its screens. */
val MENU_BUTTONS = mapOf("CollisionProcess" to listOf("Process" to "处理", "Assign" to "线索分配"))

private val rescueData = java.util.WeakHashMap<GaiaBackend, RescueData>()
val GaiaBackend.rescue: RescueData get() = rescueData.getOrPut(this) { RescueData().apply { seed() } }

internal fun GaiaBackend.rescueRoutes() {
    val data = rescue
    val gson = Gson()
    fun clueOf(c: Call, id: String): Clue {
        val clue = data.clues.firstOrNull { it.id.toString() == id } ?: throw Fail(140404, "线索不存在")
        if (clue.orgId !in storesOf(c)) throw Fail(10005, "无权限查看该线索")
        return clue
    }
    fun item(k: Clue) = mapOf("id" to k.id.toString(), "contactPerson" to k.contactPerson, "contactPhone" to k.contactPhone,
        "messageType" to k.messageType, "status" to k.status, "collisionAddress" to k.collisionAddress, "occurTime" to k.occurTime,
        "followRemark" to k.followRemark, "followType" to k.followType, "notBackReason" to k.notBackReason, "notBackType" to k.notBackType,
        "rejectReason" to k.rejectReason, "rejectType" to k.rejectType, "hasTerminal" to k.hasTerminal, "payConfirm" to k.payConfirm,
        "assigneeName" to k.assigneeName, "assigneePhone" to k.assigneePhone, "source" to k.source)
    fun matches(k: Clue, word: String?) = word.isNullOrBlank() || listOf(k.vin, k.plateNumber, k.contactPerson, k.contactPhone)
        .any { it?.contains(word.trim(), ignoreCase = true) == true }
    fun record(k: Clue, type: String, content: String, c: Call) { k.operations += op(type, content, c.user.name) }
    fun JsonElement?.str(): String? = this?.takeIf { !it.isJsonNull }?.asString

    pendingCounters["collisionNum"] = { u -> data.clues.count { it.orgId == u.lastLoginOrgId && it.status == "PENDING" } }
    pendingCounters["unconfirmedSms"] = { u -> data.sms.count { it.orgId == u.lastLoginOrgId } }

    // The fixed paths first: the {collisionId} routes would take them otherwise.
    route("POST", "/api/app/accident-clue/list") { c ->
        val stores = storesOf(c)
        val orgIds = c.json.getAsJsonArray("orgIds")?.map { it.asInt }.orEmpty()
        val oneself = c.json.get("oneself")?.takeIf { !it.isJsonNull }?.asBoolean == true
        val scope = data.clues.filter { k ->
            k.orgId in stores && (orgIds.isEmpty() || k.orgId.filter(Char::isDigit).toInt() in orgIds) &&
                matches(k, c.str("condition")) && (!oneself || k.assigneeId == c.user.id)
        }
        val status = c.str("status")
        val shown = scope.filter { status.isNullOrEmpty() || it.status == status }
        val size = c.json.get("pageSize")?.takeIf { !it.isJsonNull }?.asInt ?: 20
        val page = timePage(shown, c.str("preTime"), size) { it.occurTime }
        mapOf("pageList" to page + ("list" to (page["list"] as List<*>).map { item(it as Clue) }),
            "statusCount" to mapOf("allCount" to scope.size, "pendingCount" to scope.count { it.status == "PENDING" },
                "followingCount" to scope.count { it.status == "FOLLOWING" }, "arriveCount" to scope.count { it.status == "ARRIVED" },
                "finishedCount" to scope.count { it.status == "FINISHED" }, "notArriveCount" to scope.count { it.status == "NOT_BACK" }))
    }
    route("GET", "/api/app/accident-clue/reject-count") { c ->
        data.clues.count { it.orgId in storesOf(c) && it.auditStatus == "REJECT" }
    }
    route("GET", "/api/app/accident-clue/audit-reject/list") { c ->
        val rejected = data.clues.filter { it.orgId in storesOf(c) && it.auditStatus == "REJECT" }
        val page = timePage(rejected, c.query["preTime"], 20) { it.occurTime }
        page + ("list" to (page["list"] as List<*>).map { item(it as Clue) })
    }
    route("GET", "/api/app/accident-clue/insurance-company") {
        data.insurers.map { (full, short) -> mapOf("fullName" to full, "shortName" to short, "checked" to false) }
    }
    route("GET", "/api/app/accident-clue/assignees") { c ->
        val store = c.user.lastLoginOrgId
        db.users.values.filter { u -> u.orgIds.any { it == store || db.org(it)?.children?.any { ch -> ch.id == store } == true } }
            .map { mapOf("id" to it.id, "name" to it.name, "phone" to it.phone) }
    }
    route("GET", "/api/app/accident-clue/message/not-confirm/list") { c ->
        val mine = data.sms.filter { it.orgId in storesOf(c) }
        val page = timePage(mine, c.query["preTime"], c.query["pageSize"]?.toIntOrNull() ?: 20) { it.fields["pushTime"] as String }
        page + ("list" to (page["list"] as List<*>).map { (it as Sms).fields })
    }
    route("DELETE", "/api/app/accident-clue/message/not-confirm/{id}") { c ->
        val sms = data.sms.firstOrNull { it.smsId == c.groups[0] && it.orgId in storesOf(c) } ?: throw Fail(140404, "短信不存在或已处理")
        data.sms.remove(sms)
        null
    }
    route("POST", "/api/app/accident-clue/message/analysis") { c ->
        val msg = c.need("message")
        fun find(re: String) = Regex(re).find(msg)?.groupValues?.get(1)
        val insurer = data.insurers.firstOrNull { (full, short) -> msg.contains(full) || msg.contains(short) }?.first
        val day = find("(\\d{4}-\\d{2}-\\d{2})")
        mapOf("smsId" to c.str("recordId"), "source" to if (insurer != null) "INSURANCE_COMPANY" else "THIRD_PARTY",
            "insuranceCompany" to insurer, "pushTime" to isoNow(),
            "occurTime" to day?.let { d -> find("$d\\s*(\\d{2}:\\d{2})")?.let { "${d}T$it:00+0800" } ?: "${d}T00:00:00+0800" },
            "accidentAddress" to find("在([^，。,]+?)(发生|出险)"),
            "contactPerson" to (find("(?:联系人|车主)[:：]?\\s*([\\u4e00-\\u9fa5]{2,4})") ?: find("([\\u4e00-\\u9fa5]{2,4})[（(]1\\d{10}")),
            "contactPhone" to find("(1\\d{10})"), "plateNumber" to find("([\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5,6})"),
            "vin" to find("([A-HJ-NPR-Z0-9]{17})"))
    }
    fun createClue(c: Call, r: Map<String, Any?>): Clue {
        val store = c.user.lastLoginOrgId ?: throw Fail(10005, "请先选择门店")
        return Clue(data.nextClue++, store, r["contactPerson"] as String?, r["contactPhone"] as String?, 0, "PENDING",
            (r["source"] as String?) ?: "THIRD_PARTY", (r["occurTime"] as String?) ?: isoNow(), r["accidentAddress"] as String?).also {
            it.plateNumber = r["plateNumber"] as String?; it.vin = r["vin"] as String?; it.vehicleBrand = r["vehicleBrand"] as String?
            it.vehicleSerial = r["vehicleSerial"] as String?; it.vehicleModel = r["vehicleModel"] as String?
            it.insuranceCompany = r["insuranceCompany"] as String?; it.insurancePushTime = r["pushTime"] as String?
            it.insuranceIsPush = it.insuranceCompany != null
            record(it, "CREATE", "手动录入线索", c)
            data.clues += it
        }
    }
    fun body(c: Call): Map<String, Any?> = c.json.entrySet().associate { it.key to it.value.str() }
    fun dropSms(r: Map<String, Any?>) { (r["smsId"] as String?)?.let { id -> data.sms.removeAll { it.smsId == id } } }
    route("POST", "/api/app/accident-clue/manual-import") { c ->
        val r = body(c)
        if ((r["contactPhone"] as String?).isNullOrBlank()) throw Fail(400, "请输入联系电话")
        val same = data.clues.filter { k ->
            k.orgId == c.user.lastLoginOrgId && k.status != "FINISHED" &&
                listOf("plateNumber" to k.plateNumber, "vin" to k.vin, "contactPhone" to k.contactPhone)
                    .any { (f, v) -> !v.isNullOrBlank() && v == r[f] }
        }
        if (same.isNotEmpty()) {
            mapOf("newclueId" to null, "oldClues" to same.map { k -> item(k) + ("messageType" to k.messageType.toString()) })
        } else {
            dropSms(r)
            mapOf("newclueId" to createClue(c, r).id.toString(), "oldClues" to null)
        }
    }
    route("POST", "/api/app/accident-clue/merge") { c ->
        val r = body(c)
        val target = (r["clueId"] as String?)?.let { clueOf(c, it) }
        dropSms(r)
        if (target == null) return@route createClue(c, r).id
        r["contactPerson"]?.let { target.contactPerson = target.contactPerson ?: it as String }
        r["plateNumber"]?.let { target.plateNumber = target.plateNumber ?: it as String }
        r["vin"]?.let { target.vin = target.vin ?: it as String }
        r["insuranceCompany"]?.let { target.insuranceCompany = it as String; target.insuranceIsPush = true; target.insurancePushTime = r["pushTime"] as String? }
        record(target, "MERGE", "合并线索信息", c)
        target.id
    }
    route("GET", "/api/app/collision/records/{id}") { c ->
        val list = clueOf(c, c.groups[0]).operations.sortedByDescending { it["time"] as String }
        mapOf("list" to list, "hasNext" to false, "total" to list.size)
    }
    // Missed-collision reports: tabs AUDIT / REJECT / RESULT, a search by condition.
    route("GET", "/api/app/collision/omissions") { c ->
        val mine = data.omissions.filter { it.orgId in storesOf(c) }
        val tab = mapOf("AUDIT" to listOf("待审核"), "REJECT" to listOf("已驳回"), "RESULT" to listOf("漏报有效", "漏报无效"))[c.query["status"]]
        val word = c.query["condition"]
        val shown = mine.filter { o ->
            (tab == null || o.status in tab) && (word.isNullOrBlank() ||
                listOf("ownerName", "ownerPhone", "vin").any { (o.fields[it] as String?)?.contains(word) == true })
        }
        val page = timePage(shown, c.query["preTime"], c.query["pageSize"]?.toIntOrNull() ?: 20) { it.reportTime }
        mapOf("pageList" to page + ("list" to (page["list"] as List<*>).map { it as Omission }.map { o ->
            mapOf("id" to o.id.toString(), "ownerName" to o.fields["ownerName"], "ownerPhone" to o.fields["ownerPhone"],
                "status" to o.status, "orgName" to db.org(o.orgId)?.name, "reportTime" to o.reportTime)
        }), "statData" to mapOf("toAuditCount" to mine.count { it.status == "待审核" }, "rejectedCount" to mine.count { it.status == "已驳回" },
            "evaluationCount" to mine.count { it.status == "漏报有效" || it.status == "漏报无效" }))
    }
    fun omissionOf(c: Call) = data.omissions.firstOrNull { it.id.toString() == c.groups[0] && it.orgId in storesOf(c) }
        ?: throw Fail(140404, "漏报记录不存在")
    fun omissionFields(c: Call): MutableMap<String, Any?> {
        val f = c.json.entrySet().associate { (k, v) ->
            k to when {
                v.isJsonNull -> null
                v.isJsonArray -> v.asJsonArray.map { it.asString }
                k == "repairAmount" -> v.asDouble
                else -> v.asString
            }
        }.toMutableMap()
        for (k in listOf("omissionType", "vin", "ownerName", "ownerPhone", "collisionTime"))
            if ((f[k] as? String).isNullOrBlank()) throw Fail(400, "缺少参数$k")
        return f
    }
    route("GET", "/api/app/collision/omissions/{id}") { c ->
        val o = omissionOf(c)
        o.fields + mapOf("id" to o.id.toString(), "status" to o.status, "omissionType" to OMISSION_SOURCES[o.fields["omissionType"] as String?], "authType" to "PRIVATE", "reason" to o.reason,
            "operator" to o.operator, "operateTime" to o.operateTime)
    }
    route("POST", "/api/app/collision/omissions") { c ->
        val store = c.user.lastLoginOrgId ?: throw Fail(10005, "请先选择门店")
        data.omissions += Omission(data.nextOmission++, store, omissionFields(c), "待审核", isoNow())
        null
    }
    route("PUT", "/api/app/collision/omissions/{id}") { c ->
        val o = omissionOf(c)
        if (o.status != "已驳回") throw Fail(140409, "仅已驳回的漏报可以修改")
        o.fields = omissionFields(c); o.status = "待审核"; o.reportTime = isoNow(); o.reason = null; o.operator = null; o.operateTime = null
        null
    }
    // One clue and its actions.
    route("GET", "/api/app/accident-clue/{collisionId}") { c ->
        val k = clueOf(c, c.groups[0])
        val confirmed = k.payConfirm != "UNACK"
        mapOf(
            "vehicleInfo" to mapOf("vin" to k.vin, "plateNumber" to k.plateNumber, "vehicleBrand" to k.vehicleBrand,
                "vehicleSerial" to k.vehicleSerial, "vehicleModel" to k.vehicleModel, "purchaseDate" to "2021-03-01T00:00:00+0800",
                "carOld" to 3.2, "contactPerson" to k.contactPerson, "contactPhone" to if (confirmed) k.contactPhone else null,
                "ownerName" to k.ownerName, "ownerPhone" to if (confirmed) k.ownerPhone else null, "hasTerminal" to k.hasTerminal,
                "nearParkLocations" to k.nearParks, "afterParkLocations" to emptyList<Any>()),
            "collisionDetail" to mapOf("occurTime" to k.occurTime, "messageType" to k.messageType, "collisionAddress" to k.collisionAddress,
                "longitude" to k.longitude, "latitude" to k.latitude, "injured" to false, "roadType" to "城市道路", "phoneStatus" to "已接通",
                "damageLevel" to "LIGHT", "distance" to 3.5, "accidentPhotos" to emptyList<String>(),
                "accidentVideoUrl" to k.videoUrl, "audioFileUrl" to k.audioUrl),
            "arriveInfo" to k.arrive,
            "followRecord" to k.follows.reversed(),
            "auditRecord" to if (k.auditStatus == null) emptyList() else listOf(mapOf("auditStatus" to k.auditStatus, "auditor" to "审核员",
                "auditTime" to k.occurTime, "submitter" to "王店长", "submitTime" to k.occurTime, "clueStatus" to k.status,
                "rejectType" to k.rejectType, "rejectReason" to k.rejectReason)),
            "clueStatusInfo" to mapOf("status" to k.status, "contactPerson" to k.contactPerson, "messageType" to k.messageType,
                "auditStatus" to k.auditStatus, "receiveTime" to k.receiveTime, "payConfirm" to k.payConfirm, "lastFollowRemark" to k.followRemark,
                "assigneeName" to k.assigneeName, "assigneePhone" to k.assigneePhone, "source" to k.source),
            "insurancePushInfo" to mapOf("insuranceIsPush" to k.insuranceIsPush, "insurancePushTime" to k.insurancePushTime,
                "insuranceCompany" to k.insuranceCompany, "ownerInsureCompany" to k.ownerInsureCompany))
    }
    route("POST", "/api/app/accident-clue/{id}/pay-confirm") { c ->
        val k = clueOf(c, c.groups[0])
        if (k.payConfirm != "UNACK") throw Fail(140409, "该线索无需确认")
        k.payConfirm = "ACK"
        record(k, "PAY_CONFIRM", "线索确认（计费）", c)
        null
    }
    route("PATCH", "/api/app/accident-clue/{id}/alarm-type") { c ->
        val k = clueOf(c, c.groups[0])
        k.messageType = c.json.get("messageType")?.asInt ?: throw Fail(400, "缺少参数messageType")
        if (k.status == "PENDING") k.status = "FOLLOWING"
        record(k, "ALARM_TYPE", "修改线索类型：${c.str("updateAlarmReason") ?: ""}", c)
        null
    }
    route("PATCH", "/api/app/accident-clue/{collisionId}/follow") { c ->
        val k = clueOf(c, c.groups[0])
        k.followType = c.need("followType"); k.followRemark = c.str("followRemark")
        if (k.status == "PENDING") k.status = "FOLLOWING"
        k.follows += follow(k.followType, c.user.name, k.followRemark, isoNow())
        record(k, "FOLLOW", "跟进：${k.followRemark ?: ""}", c)
        null
    }
    route("PATCH", "/api/app/accident-clue/{collisionId}/not-back") { c ->
        val k = clueOf(c, c.groups[0])
        k.notBackType = c.need("type"); k.notBackReason = c.str("remark"); k.status = "NOT_BACK"
        record(k, "NOT_BACK", "不回店：${k.notBackReason ?: ""}", c)
        null
    }
    route("PATCH", "/api/app/accident-clue/{collisionId}/not-arrived") { c ->
        val k = clueOf(c, c.groups[0])
        k.status = if (c.str("status") == "NOT_BACK") "NOT_BACK" else "FOLLOWING"
        if (k.status == "NOT_BACK") { k.notBackType = c.str("type"); k.notBackReason = c.str("remark") }
        else { k.followType = c.str("type") ?: k.followType; k.followRemark = c.str("remark") ?: k.followRemark }
        k.arrive = null
        record(k, "NOT_ARRIVED", "未到店：${c.str("remark") ?: ""}", c)
        null
    }
    route("GET", "/api/app/accident-clue/{collisionId}/gps-arrive") { c ->
        val k = clueOf(c, c.groups[0])
        val day = c.query["arriveTime"]?.take(10) ?: throw Fail(400, "缺少参数arriveTime")
        k.hasTerminal && day in k.gpsArriveDays
    }
    fun arriveFields(c: Call, k: Clue, mode: String?): Map<String, Any?> {
        val info = gson.fromJson(c.json, Map::class.java).mapKeys { it.key as String }
        if (info["arriveTime"] == null) throw Fail(400, "请选择到店时间")
        return (k.arrive.orEmpty() + info.filterValues { it != null } + ("firstArrivedMode" to (k.arrive?.get("firstArrivedMode") ?: mode)))
            .mapValues { (key, v) -> if (key == "amount" && v is String) v.toDoubleOrNull() else v }
    }
    route("PATCH", "/api/app/accident-clue/{collisionId}/arrive-store") { c ->
        val k = clueOf(c, c.groups[0])
        if (k.status == "ARRIVED" || k.status == "FINISHED") throw Fail(140409, "该线索已确认到店")
        k.arrive = arriveFields(c, k, "MANUAL")
        k.status = "ARRIVED"
        record(k, "ARRIVE", "确认到店", c)
        null
    }
    route("PATCH", "/api/app/accident-clue/{collisionId}/material") { c ->
        val k = clueOf(c, c.groups[0])
        if (k.arrive == null) throw Fail(140409, "请先确认到店")
        k.arrive = arriveFields(c, k, null)
        if (k.auditStatus == "REJECT") { k.auditStatus = "PENDING"; k.rejectType = null; k.rejectReason = null }
        record(k, "MATERIAL", "补全到店资料", c)
        null
    }
    route("GET", "/api/app/accident-clue/{collisionId}/audit") { c -> clueOf(c, c.groups[0]).arrive }
    route("PATCH", "/api/app/accident-clue/{id}/insurance") { c ->
        val k = clueOf(c, c.groups[0])
        k.insuranceIsPush = c.json.get("push")?.asBoolean ?: throw Fail(400, "缺少参数push")
        k.insurancePushTime = if (k.insuranceIsPush == true) c.str("pushTime") else null
        k.insuranceCompany = if (k.insuranceIsPush == true) c.str("insuranceCompany") else null
        record(k, "INSURANCE", "保险公司推送：${if (k.insuranceIsPush == true) "是" else "否"}", c)
        null
    }
    route("POST", "/api/app/accident-clue/{id}/assignee") { c ->
        val k = clueOf(c, c.groups[0])
        val u = db.users[c.need("id")] ?: throw Fail(140404, "人员不存在")
        k.assigneeId = u.id; k.assigneeName = u.name; k.assigneePhone = u.phone
        record(k, "ASSIGN", "分配给${u.name}", c)
        null
    }
}
