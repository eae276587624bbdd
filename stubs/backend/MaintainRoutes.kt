/*
 * Stand-in backend (see GaiaBackend): the maintenance-reminder endpoints of MaintainApi (clue lists by tab and the
 * pending to-do list, detail, remarks, mileage, next maintenance, accept, delay, ignore), the arrival reminders of
 * ArriveNoticeApi (list, detail, remarks, the customer's history business), the accident-vehicle follow-ups of
 * AccidentFollowApi (list, detail, not back, arrived / not repaired) and the customer import of UserImportApi, which
 * adds the customer and vehicle to the search data. Field names are the app's model property names.
 */
package backend

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private const val ISO = "yyyy-MM-dd'T'HH:mm:ssZ"
private fun fmt(d: Date, p: String = ISO) = SimpleDateFormat(p, Locale.US).format(d)
private fun parse(s: String?): Date? = s?.let { runCatching { SimpleDateFormat(ISO, Locale.US).parse(it) }.getOrNull() }
private fun dayOf(s: String?) = parse(s)?.let { fmt(it, "yyyy-MM-dd") }
private fun today() = fmt(Date(), "yyyy-MM-dd")
private fun at(dayOffset: Int, hour: Int = 10): String = fmt(Calendar.getInstance().apply {
    add(Calendar.DAY_OF_MONTH, dayOffset); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
}.time)
private fun daysFromToday(s: String?): Int? {
    val d = parse(dayOf(s)?.let { "${it}T00:00:00+0000" }) ?: return null
    val t = parse("${today()}T00:00:00+0000")!!
    return ((d.time - t.time) / 86_400_000L).toInt()
}

/** One remark of a clue; seq orders them and is the paging cursor (sent back as preTime). */
class ClueNote(val seq: Int, val operatorId: Int, val operatorName: String, val operatorPhone: String, val remark: String,
               val createTime: String)

/**
 * A maintenance reminder. status: 1 pending, 2 handled. handleStatus: 1 accepted, 2 closed (recently maintained),
 * 3 ignored, 4 delayed. remindReason: 1 mileage due, 2 time due.
 */
class MaintainClue(
    val id: String, val orgId: String, val name: String, val phone: String?, val plateNumber: String?, val vin: String,
    val verbose: String, val vehicleId: Int, val purchaseDate: String?, val installStatus: String, val remindReason: Int,
    var maintenanceDate: String?, var maintenanceMileage: Double, var nowMileage: Double, var remindMaintenanceMileage: Double,
    val remindRuleHistory: String, val createTime: String,
) {
    var status = 1
    var handleStatus: Int? = null
    var handleTime: String? = null
    var handleUserName: String? = null
    var handleUserPhone: String? = null
    var delayHandleTime: String? = null
    var ignoreType: String? = null
    var nextMaintenanceDate: String? = null
    var nextMaintenanceMileage: Double? = null
    var bookingOrderId: Int? = null
    var bookingTimeBegin: String? = null
    var bookingTimeEnd: String? = null
    var smsSend: Boolean? = null
    val notes = ArrayList<ClueNote>()
}

/** An arrival reminder: a customer's vehicle seen arriving at (or about to reach) the store. */
class ArriveRemind(
    val id: Int, val orgId: String, val name: String, val phone: String?, val plateNumber: String?, val vin: String,
    val orderSource: String, val remindTime: String, val arrivedStatus: String, val arrivedTime: String?, val leaveTime: String?,
    val orderId: Int?, val remainingMaintenanceMileage: String?, val remainingMaintenanceDays: Int?,
    val nextMaintenanceMileage: String?, val nextMaintenanceDate: String?, val klicenInvalidDate: String?, val klicenValidDays: Int?,
) {
    val notes = ArrayList<ClueNote>()
}

/** One past business of a customer (booking, maintenance, repair), listed on the arrival reminder. */
class HistoryBusiness(val orgId: String, val vin: String, val phone: String, val orderDate: String, val orderProject: String,
                      val orderState: String)

/** A collision clue linked to an accident vehicle under follow-up; status is the clue's FollowStage code. */
class FollowClue(val id: Int, val contactName: String, val contactPhone: String?, val occurTime: String, val collisionAddress: String,
                 val followRemark: String?, var status: String, val messageType: String?)

/**
 * An accident vehicle the store follows until it comes back. stayStatus ARRIVED / LEAVED; result: null while open,
 * then NOT_BACK, REPAIRED or NOT_REPAIRED (with the reason).
 */
class AccidentRemind(
    val id: Int, val orgId: String, val contactName: String, val contactPhone: String?, val plateNumber: String?, val vin: String,
    val arrivedLocation: String, val arrivedTime: String?, val leavedTime: String?, val stayStatus: String, val stayTime: String?,
    val clues: List<FollowClue>, val createTime: String,
) {
    var result: String? = null
    var resultClueId: Int? = null
    var notRepairType: String? = null
    var notRepairRemark: String? = null
    var resultBy: String? = null
}

class ServiceData {
    val clues = ArrayList<MaintainClue>()
    val arrives = ArrayList<ArriveRemind>()
    val history = ArrayList<HistoryBusiness>()
    val accidents = ArrayList<AccidentRemind>()
    var nextSeq = 1

    companion object {
        fun seed() = ServiceData().apply {
            fun clue(id: String, org: String, name: String, phone: String, plate: String, vin: String, verbose: String, vid: Int,
                     reason: Int, lastDays: Int, last: Double, now: Double, due: Double, created: Int) =
                MaintainClue(id, org, name, phone, plate, vin, verbose, vid, at(-900), if (vid % 2 == 0) "1" else "0", reason,
                    at(lastDays), last, now, due, if (reason == 1) "每行驶5000km保养一次" else "每180天保养一次", at(created, 9))
                    .also { clues += it }
            clue("MC001", "1001", "张三", "13900000001", "京A12345", "LSVAB1234567890A1", "大众 帕萨特 2020款 330TSI", 1, 1, -120, 10000.0, 14800.0, 15000.0, -1)
            clue("MC002", "1001", "李四", "13900000002", "京A23456", "LSVAB1234567890A2", "大众 途观L 2021款 380TSI", 2, 2, -175, 3000.0, 8000.0, 13000.0, -2)
                .notes += ClueNote(nextSeq++, 1, "王店长", "13800000001", "客户说下周有空", at(-1, 15))
            clue("MC003", "1001", "王五", "13900000003", "京B34567", "LSVAB1234567890A3", "斯柯达 明锐 2019款 1.5L", 3, 1, -90, 26000.0, 30500.0, 31000.0, -3)
            clue("MC004", "1001", "周九", "13900000005", "京D56789", "LSVAB1234567890A5", "大众 宝来 2021款 1.5L", 5, 2, -170, 20000.0, 23000.0, 25000.0, -4)
                .apply { handleStatus = 4; delayHandleTime = at(0, 0); handleTime = at(-4, 11); handleUserName = "王店长" }
            clue("MC005", "1001", "吴十", "13900000006", "京E67890", "LSVAB1234567890A6", "大众 速腾 2022款 280TSI", 6, 2, -185, 8000.0, 12000.0, 13000.0, -6)
                .apply { handleStatus = 4; delayHandleTime = at(-2, 0); handleTime = at(-6, 11); handleUserName = "王店长" }
            clue("MC006", "1001", "郑十一", "13900000007", "京F78901", "LSVAB1234567890A7", "大众 朗逸 2020款 1.5L", 7, 1, -60, 40000.0, 44900.0, 45000.0, -8)
                .apply { status = 2; handleStatus = 3; ignoreType = "1"; handleTime = at(-7, 11); handleUserName = "王店长" }
            clue("MC101", "1002", "赵六", "13900000004", "京C45678", "LSVAB1234567890A4", "大众 迈腾 2022款 380TSI", 4, 1, -100, 1000.0, 5000.0, 6000.0, -1)
            clue("MC102", "1002", "陈二", "13900000008", "京G89012", "LSVAB1234567890A8", "大众 凌渡 2021款 280TSI", 8, 2, -179, 6000.0, 9000.0, 11000.0, -2)

            arrives += ArriveRemind(1, "1001", "张三", "13900000001", "京A12345", "LSVAB1234567890A1", "保养到期", at(0, 8), "WILL_ARRIVED",
                null, null, null, "200", 10, "15000", at(10, 0), at(20, 0), 20)
            arrives += ArriveRemind(2, "1001", "李四", "13900000002", "京A23456", "LSVAB1234567890A2", "预约到店", at(0, 9), "ARRIVED",
                at(0, 9), null, 3, "5000", 5, "13000", at(5, 0), at(200, 0), 200)
                .also { it.notes += ClueNote(nextSeq++, 1, "王店长", "13800000001", "已安排接待", at(0, 9)) }
            arrives += ArriveRemind(3, "1001", "王五", "13900000003", "京B34567", "LSVAB1234567890A3", "事故回店", at(-1, 14), "LEAVE",
                at(-1, 14), at(-1, 17), null, null, null, null, null, null, null)
            arrives += ArriveRemind(4, "1002", "赵六", "13900000004", "京C45678", "LSVAB1234567890A4", "保养到期", at(0, 10), "WILL_ARRIVED",
                null, null, null, "1000", 30, "6000", at(30, 0), at(90, 0), 90)
            listOf("保养" to "已完成", "维修" to "已完成", "保养" to "已取消", "钣喷" to "已完成", "保养" to "已完成", "维修" to "已完成", "保养" to "已完成")
                .forEachIndexed { i, (p, s) -> history += HistoryBusiness("1001", "LSVAB1234567890A1", "13900000001", at(-30 * (i + 1)), p, s) }
            history += HistoryBusiness("1001", "LSVAB1234567890A2", "13900000002", at(-45), "保养", "已完成")

            fun fc(id: Int, name: String, phone: String, status: String, type: String?) =
                FollowClue(id, name, phone, at(-3, 16), "北京市朝阳区建国路88号", "客户已联系保险公司", status, type)
            accidents += AccidentRemind(1, "1001", "张三", "13900000001", "京A12345", "LSVAB1234567890A1", "AFTER_SALES_LOCATION",
                at(0, 9), null, "ARRIVED", "2小时", listOf(fc(501, "张三", "13900000001", "FOLLOWING", "1"), fc(502, "张三", "13900000001", "PENDING", null)), at(0, 9))
            accidents += AccidentRemind(2, "1001", "王五", "13900000003", "京B34567", "LSVAB1234567890A3", "WORKSHOP",
                at(-1, 10), at(-1, 12), "LEAVED", "2小时", listOf(fc(503, "王五", "13900000003", "FOLLOWING", null)), at(-1, 10))
            accidents += AccidentRemind(3, "1001", "孙八", "13900000009", "京H90123", "LSVAB1234567890A9", "AFTER_SALES_LOCATION",
                at(-2, 15), null, "ARRIVED", "1天", listOf(fc(504, "孙八", "13900000009", "PENDING", null)), at(-2, 15))
            accidents += AccidentRemind(4, "1002", "赵六", "13900000004", "京C45678", "LSVAB1234567890A4", "WORKSHOP",
                at(0, 11), null, "ARRIVED", "1小时", listOf(fc(505, "赵六", "13900000004", "FOLLOWING", null)), at(0, 11))
        }
    }
}

private val serviceData = java.util.WeakHashMap<GaiaBackend, ServiceData>()
/** The maintenance, arrival and accident records this backend holds (seeded on first use). */
val GaiaBackend.service: ServiceData get() = serviceData.getOrPut(this) { ServiceData.seed() }

private fun store(c: Call) = c.user.lastLoginOrgId ?: throw Fail(10010, "请先选择门店")

/** A page read backwards by the seq cursor (preTime), as the app's PageList reads it. */
private fun notePage(notes: List<ClueNote>, query: Map<String, String>): Map<String, Any?> {
    val size = query["pageSize"]?.toIntOrNull() ?: 20
    val before = query["preTime"]?.toIntOrNull() ?: Int.MAX_VALUE
    val all = notes.sortedByDescending { it.seq }
    val rest = all.filter { it.seq < before }
    val items = rest.take(size)
    return mapOf("list" to items.map {
        mapOf("id" to it.seq, "operatorId" to it.operatorId, "operatorName" to it.operatorName, "operatorPhone" to it.operatorPhone,
            "remark" to it.remark, "createTime" to it.createTime)
    }, "hasNext" to (rest.size > size), "total" to all.size, "lastTime" to items.lastOrNull()?.seq?.toString())
}

private fun addNote(d: ServiceData, c: Call, notes: MutableList<ClueNote>, text: String?) {
    val remark = text?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "备注不能为空")
    if (remark.length > 140) throw Fail(400, "备注不能超过140字")
    notes += ClueNote(d.nextSeq++, c.user.id.filter { it.isDigit() }.toIntOrNull() ?: 0, c.user.name, c.user.phone, remark, Db.now())
}

// ---------------------------------------------------------------- maintenance reminders

/** Delayed clues wait in the delay tab; they come back to the to-do list on their delay date. */
private fun MaintainClue.delayed() = status == 1 && handleStatus == 4
private fun MaintainClue.pendingToday() = status == 1 && (!delayed() || (daysFromToday(delayHandleTime) ?: 0) <= 0)
private fun MaintainClue.dueMileage() = remindMaintenanceMileage - nowMileage
private fun MaintainClue.dueDate() = parse(maintenanceDate)?.let { fmt(Date(it.time + 180L * 86_400_000L)) }

private fun MaintainClue.listItem(tab: String?): Map<String, Any?> {
    val delayDays = if (delayed()) daysFromToday(delayHandleTime) else null
    return mapOf("id" to id, "name" to name, "phone" to phone, "maintenanceDate" to dueDate(),
        "residualMileage" to String.format(Locale.US, "%.0f", dueMileage()), "createTime" to createTime, "delay" to delayed(),
        "delayStatus" to when { delayDays == null -> null; delayDays < 0 -> "1"; delayDays == 0 -> "2"; else -> null },
        "remindReason" to remindReason.toString(),
        "viewType" to if (tab == "3" || (tab == null && delayed())) "3" else remindReason.toString(),
        "status" to status.toString(), "delayHandleTime" to delayHandleTime)
}

private fun MaintainClue.detail(): Map<String, Any?> = mapOf(
    "clueInfo" to mapOf("bookingOrderId" to bookingOrderId, "createTime" to createTime, "id" to id, "handleStatus" to handleStatus,
        "handleTime" to handleTime, "delayHandleTime" to delayHandleTime, "handleUserName" to handleUserName,
        "handleUserPhone" to handleUserPhone, "remindRuleHistory" to remindRuleHistory, "ignoreType" to ignoreType,
        "nextMaintenanceDate" to nextMaintenanceDate, "nextMaintenanceMileage" to nextMaintenanceMileage?.let { String.format(Locale.US, "%.0f", it) },
        "status" to status, "remindReason" to remindReason, "operatorName" to handleUserName),
    "maintenanceInfo" to mapOf("residualDay" to daysFromToday(dueDate())?.toString(), "maintenanceDate" to maintenanceDate,
        "maintenanceMileage" to maintenanceMileage, "nowMileage" to nowMileage, "remindMaintenanceMileage" to remindMaintenanceMileage,
        "residualMileage" to dueMileage()),
    "vehicleInfo" to mapOf("name" to name, "phone" to phone, "plateNumber" to plateNumber, "purchaseDate" to purchaseDate,
        "vehicleAge" to parse(purchaseDate)?.let { ((Date().time - it.time) / (365L * 86_400_000L)).toString() },
        "vehicleId" to vehicleId, "verbose" to verbose, "vin" to vin, "installStatus" to installStatus))

private fun matches(key: String?, vararg values: String?) = key.isNullOrBlank() || values.any { it?.contains(key.trim()) == true }

internal fun GaiaBackend.maintainRoutes() {
    val d = service
    fun mine(c: Call) = d.clues.filter { it.orgId == store(c) }.sortedByDescending { it.createTime }
    fun clue(c: Call): MaintainClue = mine(c).firstOrNull { it.id == c.groups[0] } ?: throw Fail(10404, "保养线索不存在")
    fun open(c: Call): MaintainClue = clue(c).also { if (it.status != 1) throw Fail(10409, "该线索已处理") }
    fun handled(cl: MaintainClue, c: Call, handleStatus: Int) {
        cl.handleStatus = handleStatus
        cl.handleTime = Db.now()
        cl.handleUserName = c.user.name
        cl.handleUserPhone = c.user.phone
    }
    pendingCounters["maintenanceNum"] = { u -> d.clues.count { it.orgId == u.lastLoginOrgId && it.pendingToday() } }

    route("GET", "/api/app/maintenance/clue/list") { c ->
        val tab = c.query["tabType"] ?: "0"
        val items = mine(c).filter { matches(c.query["nameOrPhone"], it.name, it.phone) }.filter {
            when (tab) {
                "1" -> it.status == 1 && !it.delayed() && it.remindReason == 1
                "2" -> it.status == 1 && !it.delayed() && it.remindReason == 2
                "3" -> it.delayed()
                else -> true
            }
        }
        page(items.map { it.listItem(tab) }, c.query)
    }
    route("GET", "/api/app/maintenance/clue/pending/list") { c ->
        page(mine(c).filter { it.pendingToday() && matches(c.query["nameOrPhone"], it.name, it.phone) }.map { it.listItem(null) }, c.query)
    }
    route("GET", "/api/app/maintenance/clue/{clueId}") { c -> clue(c).detail() }
    route("GET", "/api/app/maintenance/clue/{clueId}/remark") { c -> notePage(clue(c).notes, c.query) }
    route("POST", "/api/app/maintenance/clue/{clueId}/remark") { c -> addNote(d, c, clue(c).notes, c.str("remark")); null }
    route("PATCH", "/api/app/maintenance/clue/{clueId}/mileage") { c ->
        // The detail screen sends the vehicle id in this place; either id finds the store's clue.
        val cl = mine(c).firstOrNull { it.id == c.groups[0] } ?: mine(c).firstOrNull { it.vehicleId.toString() == c.groups[0] && it.status == 1 }
            ?: mine(c).firstOrNull { it.vehicleId.toString() == c.groups[0] } ?: throw Fail(10404, "保养线索不存在")
        val mileage = c.need("mileage").toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail(400, "请输入正确的里程")
        d.clues.filter { it.vehicleId == cl.vehicleId && it.orgId == cl.orgId }.forEach { it.nowMileage = mileage }
        null
    }
    route("GET", "/api/app/maintenance/clue/{clueId}/next-maintenance") { c ->
        val cl = clue(c)
        mapOf("hasValidOrder" to (cl.bookingOrderId != null),
            "nextMaintenanceDate" to (cl.nextMaintenanceDate ?: fmt(Date(Date().time + 180L * 86_400_000L))),
            "nextMaintenanceMileage" to (cl.nextMaintenanceMileage ?: (cl.nowMileage + 5000.0)))
    }
    route("PUT", "/api/app/maintenance/clue/{clueId}/next-maintenance") { c ->
        val cl = open(c)
        val date = c.need("nextMaintenanceDate").takeIf { parse(it) != null } ?: throw Fail(400, "请选择下次保养时间")
        val mileage = c.need("nextMaintenanceMileage").toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail(400, "请输入下次保养里程")
        if (mileage <= cl.nowMileage) throw Fail(400, "下次保养里程不能小于等于当前里程")
        cl.nextMaintenanceDate = date
        cl.nextMaintenanceMileage = mileage
        cl.maintenanceDate = Db.now()
        cl.maintenanceMileage = cl.nowMileage
        cl.status = 2
        // An accepted booking keeps its result; otherwise the clue is closed as recently maintained.
        if (cl.bookingOrderId == null) handled(cl, c, 2)
        null
    }
    route("POST", "/api/app/maintenance/clue/{clueId}/accept") { c ->
        val cl = open(c)
        val begin = c.str("bookingTimeBegin")?.takeIf { parse(it) != null } ?: throw Fail(400, "请选择预约时间")
        val end = c.str("bookingTimeEnd")?.takeIf { parse(it) != null } ?: throw Fail(400, "请选择预约时间")
        cl.bookingTimeBegin = begin
        cl.bookingTimeEnd = end
        cl.smsSend = c.json.get("smsSend")?.takeIf { !it.isJsonNull }?.asBoolean
        cl.bookingOrderId = appointment.acceptedBooking(cl.orgId, cl.phone.orEmpty(), cl.name, cl.plateNumber, cl.vin, begin, end).id
        cl.status = 2
        handled(cl, c, 1)
        null
    }
    route("POST", "/api/app/maintenance/clue/{clueId}/delay") { c ->
        val cl = open(c)
        val time = c.need("delayHandleTime")
        val days = daysFromToday(time) ?: throw Fail(400, "请选择延迟处理日期")
        if (days <= 0) throw Fail(400, "延迟处理日期须晚于今天")
        cl.delayHandleTime = time
        handled(cl, c, 4)
        cl.detail()
    }
    route("POST", "/api/app/maintenance/clue/{clueId}/ignore") { c ->
        val cl = open(c)
        val type = c.need("ignoreType").takeIf { it == "1" || it == "2" } ?: throw Fail(400, "忽略类型错误")
        cl.ignoreType = type
        cl.status = 2
        handled(cl, c, 3)
        // Ignoring for ever stops every open reminder of the vehicle.
        if (type == "2") d.clues.filter { it.orgId == cl.orgId && it.vin == cl.vin && it.status == 1 }.forEach {
            it.ignoreType = type; it.status = 2; handled(it, c, 3)
        }
        cl.detail()
    }
}

// ---------------------------------------------------------------- arrival reminders

private fun ArriveRemind.json() = mapOf("id" to id, "name" to name, "phone" to phone, "plateNumber" to plateNumber, "vin" to vin,
    "orderSource" to orderSource, "remindTime" to remindTime, "orderId" to orderId, "arrivedStatus" to arrivedStatus,
    "arrivedTime" to arrivedTime, "leaveTime" to leaveTime, "remainingMaintenanceMileage" to remainingMaintenanceMileage,
    "remainingMaintenanceDays" to remainingMaintenanceDays, "nextMaintenanceMileage" to nextMaintenanceMileage,
    "nextMaintenanceDate" to nextMaintenanceDate, "klicenInvalidDate" to klicenInvalidDate, "klicenValidDays" to klicenValidDays)

internal fun GaiaBackend.arriveRoutes() {
    val d = service
    fun mine(c: Call) = d.arrives.filter { it.orgId == store(c) }.sortedWith(compareByDescending<ArriveRemind> { it.remindTime }.thenByDescending { it.id })
    fun remind(c: Call, id: String?) = mine(c).firstOrNull { it.id.toString() == id } ?: throw Fail(10404, "到店提醒不存在")
    pendingCounters["arriveRemindNum"] = { u -> d.arrives.count { it.orgId == u.lastLoginOrgId && it.arrivedStatus != "LEAVE" } }

    route("GET", "/api/app/arrive/reminds") { c ->
        val all = mine(c)
        val size = c.query["pageSize"]?.toIntOrNull() ?: 20
        // preTime is the id of the last reminder of the previous page.
        val rest = c.query["preTime"]?.let { pre -> all.dropWhile { it.id.toString() != pre }.drop(1) } ?: all
        val items = rest.take(size)
        mapOf("list" to items.map { it.json() }, "hasNext" to (rest.size > size), "total" to all.size,
            "lastTime" to items.lastOrNull()?.id?.toString())
    }
    route("GET", "/api/app/arrive/reminds/{id}") { c -> remind(c, c.groups[0]).json() }
    route("GET", "/api/app/arrive/reminds/{id}/remarks") { c -> notePage(remind(c, c.groups[0]).notes, c.query) }
    route("POST", "/api/app/arrive/reminds/remarks") { c -> addNote(d, c, remind(c, c.str("remindId")?.substringBefore(".")).notes, c.str("remark")); null }
    route("GET", "/api/saas/booking-data/history-business") { c ->
        val vin = c.query["vin"].orEmpty()
        val phone = c.query["phone"].orEmpty()
        val items = d.history.filter { it.orgId == store(c) && ((vin.isNotEmpty() && it.vin == vin) || (phone.isNotEmpty() && it.phone == phone)) }
            .sortedByDescending { it.orderDate }
            .map { mapOf("orderDate" to it.orderDate, "orderProject" to it.orderProject, "orderState" to it.orderState) }
        page(items, c.query)
    }
}

// ---------------------------------------------------------------- accident vehicle follow-up

private fun AccidentRemind.listItem() = mapOf("id" to id.toString(), "contactName" to contactName, "contactPhone" to contactPhone,
    "plateNumber" to plateNumber, "vin" to vin, "arrivedLocation" to arrivedLocation, "arrivedTime" to arrivedTime,
    "leavedTime" to leavedTime, "stayTime" to stayTime, "stayStatus" to stayStatus)

internal fun GaiaBackend.accidentFollowRoutes() {
    val d = service
    fun open(c: Call) = d.accidents.filter { it.orgId == store(c) && it.result == null }
        .sortedWith(compareByDescending<AccidentRemind> { it.createTime }.thenByDescending { it.id })
    // Codes the app treats as "no longer to follow": back to the list.
    fun remind(c: Call, id: String?): AccidentRemind {
        val r = d.accidents.firstOrNull { it.orgId == store(c) && it.id.toString() == id } ?: throw Fail(140401, "该事故车提醒不存在")
        if (r.result != null) throw Fail(140402, "该事故车已处理")
        return r
    }
    pendingCounters["accidentVehicleNum"] = { u -> d.accidents.count { it.orgId == u.lastLoginOrgId && it.result == null } }

    route("GET", "/api/app/accident-remind/list") { c ->
        val all = open(c).filter { matches(c.query["condition"], it.vin, it.plateNumber, it.contactName, it.contactPhone) }
        val size = c.query["pageSize"]?.toIntOrNull() ?: 20
        val rest = c.query["preTime"]?.let { pre -> all.dropWhile { it.id.toString() != pre }.drop(1) } ?: all
        val items = rest.take(size)
        mapOf("list" to items.map { it.listItem() }, "hasNext" to (rest.size > size), "total" to all.size,
            "lastTime" to items.lastOrNull()?.id?.toString())
    }
    route("GET", "/api/app/accident-remind/{id}") { c ->
        val r = remind(c, c.groups[0])
        r.listItem() + mapOf("clues" to r.clues.map {
            mapOf("id" to it.id, "contactName" to it.contactName, "contactPhone" to it.contactPhone, "occurTime" to it.occurTime,
                "collisionAddress" to it.collisionAddress, "followRemark" to it.followRemark, "status" to it.status,
                "messageType" to it.messageType)
        })
    }
    route("PATCH", "/api/app/accident-remind/{id}/not-back") { c ->
        val r = remind(c, c.groups[0])
        r.result = "NOT_BACK"
        r.resultBy = c.user.name
        null
    }
    route("PATCH", "/api/app/accident-remind/arrived") { c ->
        val r = remind(c, c.str("remindId")?.substringBefore("."))
        val clue = r.clues.firstOrNull { it.id.toString() == c.str("clueId")?.substringBefore(".") } ?: throw Fail(400, "请选择线索")
        val repair = c.json.get("repair")?.takeIf { !it.isJsonNull }?.asBoolean ?: throw Fail(400, "缺少参数repair")
        if (!repair) {
            val type = c.str("notRepairType")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "请选择不修原因")
            val remark = c.str("notRepairRemark")?.trim().orEmpty()
            if (type == "NOT_REPAIR_TYPE_0" && remark.isEmpty()) throw Fail(400, "选择其他时，请填写备注")
            r.notRepairType = type
            r.notRepairRemark = remark
        }
        r.result = if (repair) "REPAIRED" else "NOT_REPAIRED"
        r.resultClueId = clue.id
        r.resultBy = c.user.name
        clue.status = "ARRIVED"
        null
    }
}

// ---------------------------------------------------------------- customer import

internal fun GaiaBackend.userImportRoutes() {
    route("POST", "/api/app/customer/cus-vcl/import") { c ->
        val org = store(c)
        val name = c.need("name").trim()
        val phone = c.need("phone").trim()
        if (!Regex("^1\\d{10}$").matches(phone)) throw Fail(400, "手机号格式错误")
        val vin = c.need("vin").trim().uppercase()
        if (!Regex("^[0-9A-HJ-NPR-Z]{17}$").matches(vin)) throw Fail(400, "车架号格式错误")
        val data = search
        if (data.vehicles.any { it.orgId == org && it.vin == vin && it.bound }) throw Fail(10601, "该车架号已存在，请勿重复录入")
        val customer = data.customers.firstOrNull { it.orgId == org && (it.registerPhone == phone || phone in it.contacts) }
            ?: Customer("CO${100 + data.customers.size + 1}", org, name, phone, mutableListOf(phone), "导入", false, emptyList(), null)
                .also { data.customers += it }
        val n = data.vehicles.size + 1
        data.vehicles += Vehicle("CV${100 + n}", "V${100 + n}", org, customer.customerOrgId, vin, c.str("plateNumber"),
            c.str("vehicleModelId")?.substringBefore("."), c.str("vehicleBrand").orEmpty(), c.str("vehicleSerial").orEmpty(),
            c.str("vehicleType").orEmpty(), c.str("purchaseDate")?.let { "${it}T00:00:00+0800" }, null, false, "导入", Db.now())
        null
    }
}

/** The maintenance, arrival, accident follow-up and customer import endpoints. */
internal fun GaiaBackend.serviceRoutes() {
    maintainRoutes()
    arriveRoutes()
    accidentFollowRoutes()
    userImportRoutes()
}
