/*
 * Stand-in backend (see GaiaBackend): the booking-order (appointment) endpoints of AppointmentApi, with the booking
 * orders of each store, their remarks, arrival, maintenance and appeal data, the time slots, the schedule calendar and
 * a small vehicle catalogue for the vehicle-type picker. Field names are the app's model property names.
 */
package backend

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The app's AppointState: code sent in list filters and state changes, label shown in the records. */
private val STATES = listOf("待处理", "已受理", "未到店", "已到店", "已取消")
private const val MAINTAINED = "产生维保"
private const val NOT_MAINTAINED = "未产生维保"
private const val RUNNING = "审核中"
private const val SUCCESS = "审核通过"
/** Slots per hour of a day and the hours a store takes bookings. */
private const val SLOT_CAPACITY = 3
private val SLOT_HOURS = 9 until 18

class Booking(
    val id: Int, val orgId: String, var phone: String, var name: String, var plateNumber: String?, var vin: String?,
    var vehicleBrand: String?, var vehicleSerial: String?, var vehicleType: String?, var color: String?, var mileage: Int?,
    var project: String, var bookingTimeBegin: String, var bookingTimeEnd: String, val source: String, var state: String,
    val creatTime: String,
) {
    var acceptTime: String? = null
    var endTime: String? = null
    var arriveTime: String? = null
    var maintenance: String? = null
    var evidence: List<String> = emptyList()
    var arriveAuditState: Int? = null
    var arriveAuditType: String? = null
    var auditState: String? = null
    var price: Double? = null
    var priceEvidence: List<String> = emptyList()
    var applyState: String? = null
    var appeal: Map<String, Any?>? = null
    val remarks = ArrayList<Remark>()
}

class Remark(val time: String, val name: String, val info: String)

class AppointmentData {
    val bookings = ArrayList<Booking>()
    var nextId = 1

    /** Brand -> series -> models; ids are stable positions in this catalogue. */
    val catalogue = linkedMapOf(
        "奥迪" to linkedMapOf("A4L" to listOf("2023款 40TFSI", "2023款 45TFSI"), "Q5L" to listOf("2022款 40TFSI")),
        "宝马" to linkedMapOf("3系" to listOf("2023款 325Li", "2023款 330Li"), "X3" to listOf("2022款 xDrive28i")),
        "丰田" to linkedMapOf("凯美瑞" to listOf("2023款 2.0G", "2023款 2.5HQ"), "卡罗拉" to listOf("2022款 1.2T")),
    )
    val letters = mapOf("奥迪" to "A", "宝马" to "B", "丰田" to "F")

    /** Brand, series and model of the model [id] the type picker hands out (series id * 100 + position). */
    fun modelNames(id: Int): Triple<String, String, String>? {
        val (brand, serials) = catalogue.entries.toList().getOrNull(id / 10000 - 1) ?: return null
        val (serial, models) = serials.entries.toList().getOrNull(id / 100 % 100 - 1) ?: return null
        return models.getOrNull(id % 100 - 1)?.let { Triple(brand, serial, it) }
    }
}

private val ISO = "yyyy-MM-dd'T'HH:mm:ssZ"
private fun fmt(d: Date, p: String = ISO) = SimpleDateFormat(p, Locale.US).format(d)
private fun parse(s: String?): Date? = s?.let { runCatching { SimpleDateFormat(ISO, Locale.US).parse(it) }.getOrNull() }
private fun day(s: String?) = parse(s)?.let { fmt(it, "yyyy-MM-dd") }
private fun at(dayOffset: Int, hour: Int): String = fmt(Calendar.getInstance().apply {
    add(Calendar.DAY_OF_MONTH, dayOffset); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
}.time)

/** A booking's project from the app's code: 0 repair, any other maintenance. */
private fun projectName(code: Int?) = if (code == 0) "维修" else "保养"

private fun AppointmentData.seed() {
    fun add(org: String, phone: String, name: String, plate: String?, brand: String, serial: String, type: String, project: String,
            day: Int, hour: Int, state: Int, source: String = "APP") = Booking(nextId++, org, phone, name, plate,
        "LFV2A21K6${(10000000 + nextId * 7919).toString().takeLast(8)}", brand, serial, type, "白色", 12000 + nextId * 1000,
        project, at(day, hour), at(day, hour + 1), source, STATES[state], at(-3, 10)).also { bookings += it }
    add("1001", "13911110001", "张三", "沪A12345", "奥迪", "A4L", "2023款 40TFSI", "保养", 1, 9, 0)
        .remarks += Remark(at(-2, 11), "王店长", "客户希望上午到店")
    add("1001", "13911110002", "李四", "沪B23456", "宝马", "3系", "2023款 325Li", "维修", 2, 14, 0)
    add("1001", "13911110003", "王五", "沪C34567", "丰田", "凯美瑞", "2023款 2.0G", "保养", 0, 10, 1).apply { acceptTime = at(-1, 9) }
    add("1001", "13911110004", "赵六", "沪D45678", "奥迪", "Q5L", "2022款 40TFSI", "维修", -1, 15, 3).apply {
        arriveTime = at(-1, 15); maintenance = MAINTAINED; arriveAuditState = 1; arriveAuditType = "系统审核"
    }
    add("1001", "13911110005", "钱七", "沪E56789", "丰田", "卡罗拉", "2022款 1.2T", "保养", -2, 11, 2, source = "COLLISION")
    add("1001", "13911110006", "孙八", null, "宝马", "X3", "2022款 xDrive28i", "保养", -1, 16, 4)
    add("1002", "13922220001", "周九", "苏A11111", "丰田", "凯美瑞", "2023款 2.5HQ", "保养", 1, 10, 0)
    add("1002", "13922220002", "吴十", "苏A22222", "奥迪", "A4L", "2023款 45TFSI", "维修", 0, 14, 1)
    add("1002", "13922220003", "郑一", "苏A33333", "宝马", "3系", "2023款 330Li", "保养", -1, 9, 3).apply {
        arriveTime = at(-1, 9); maintenance = NOT_MAINTAINED
    }
}

private fun Booking.listItem() = mapOf("id" to id, "phone" to phone, "name" to name, "plateNumber" to plateNumber, "vin" to vin,
    "vehicleType" to vehicleType, "vehicleSerial" to vehicleSerial, "vehicleBrand" to vehicleBrand, "mileage" to mileage,
    "project" to project, "creatTime" to creatTime, "bookingTimeBegin" to bookingTimeBegin, "bookingTimeEnd" to bookingTimeEnd,
    "source" to source, "state" to state, "arriveTime" to arriveTime, "maintenanceState" to maintenance, "dataFlag" to "1")

private fun Booking.detail() = mapOf("project" to project, "bookingTimeBegin" to bookingTimeBegin,
    "bookingTimeEnd" to bookingTimeEnd, "orderMileage" to mileage, "state" to state, "source" to source, "creatTime" to creatTime,
    "orderCode" to "BK%06d".format(id), "indexId" to id, "acceptTime" to acceptTime, "endTime" to endTime, "arriveTime" to arriveTime,
    "applyState" to applyState, "auditState" to auditState, "name" to name, "phone" to phone, "allianceOrgName" to null,
    "vehicleInfos" to mapOf("plateNumber" to plateNumber, "vin" to vin, "color" to color, "vehicleBrand" to vehicleBrand,
        "vehicleSerial" to vehicleSerial, "vehicleType" to vehicleType),
    "maintenanceInfos" to mapOf("authType" to "PRIVATE", "maintenance" to maintenance, "price" to price, "evidence" to priceEvidence),
    "isInstall" to if (source == "COLLISION") 1 else 0, "arriveAuditState" to arriveAuditState, "arriveAuditType" to arriveAuditType,
    "arriveButtonHidden" to false, "subsidyRecords" to emptyList<Any>())

/** A page read backwards by a (time, id) cursor, as the app's PageList reads it (list, hasNext, lastTime, lastId). */
private fun <T> cursorPage(items: List<T>, query: Map<String, String>, time: (T) -> String, id: (T) -> String): Map<String, Any?> {
    val size = query["pageSize"]?.toIntOrNull() ?: 20
    val preTime = query["preTime"]
    val preId = query["preId"]
    val rest = if (preTime == null) items else items.dropWhile { time(it) != preTime || (preId != null && id(it) != preId) }.drop(1)
    val pageItems = rest.take(size)
    return mapOf("list" to pageItems, "hasNext" to (rest.size > size), "total" to items.size,
        "lastTime" to pageItems.lastOrNull()?.let(time), "lastId" to pageItems.lastOrNull()?.let(id))
}

/** A booking accepted for [begin]-[end], as a maintenance reminder's acceptance makes it. */
fun AppointmentData.acceptedBooking(org: String, phone: String, name: String, plate: String?, vin: String, begin: String, end: String) =
    Booking(nextId++, org, phone, name, plate, vin, null, null, null, null, null, "保养", begin, end, "MAINTENANCE", STATES[1], fmt(Date()))
        .apply { acceptTime = creatTime }.also { bookings += it }

private val appointmentData = java.util.WeakHashMap<GaiaBackend, AppointmentData>()
val GaiaBackend.appointment: AppointmentData get() = appointmentData.getOrPut(this) { AppointmentData().apply { seed() } }

internal fun GaiaBackend.appointmentRoutes() {
    val data = appointment
    fun store(c: Call) = c.user.lastLoginOrgId ?: throw Fail(10010, "请先选择门店")
    fun mine(c: Call) = data.bookings.filter { it.orgId == store(c) }
    fun booking(c: Call, id: String?): Booking =
        mine(c).firstOrNull { it.id.toString() == id } ?: throw Fail(10404, "预约单不存在")
    fun int(c: Call, key: String) = c.json.get(key)?.takeIf { !it.isJsonNull }?.asString?.toDoubleOrNull()?.toInt()
    fun strList(c: Call, key: String) = c.json.getAsJsonArray(key)?.map { it.asString }.orEmpty()
    fun activeIn(c: Call, begin: String) = mine(c).filter { it.bookingTimeBegin == begin && it.state != STATES[4] }
    fun slots(c: Call, date: Date) = SLOT_HOURS.map { h ->
        val cal = Calendar.getInstance().apply { time = date; set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        val begin = fmt(cal.time)
        cal.add(Calendar.HOUR_OF_DAY, 1)
        begin to fmt(cal.time)
    }
    fun sorted(list: List<Booking>) = list.sortedWith(compareByDescending<Booking> { it.creatTime }.thenByDescending { it.id })
    fun filtered(c: Call): List<Booking> {
        val state = c.query["state"]?.toIntOrNull()?.let { STATES.getOrNull(it) }
        val key = c.query["nameOrPhone"]?.trim()?.takeIf { it.isNotEmpty() }
        val vin = c.query["vin"]?.trim()?.takeIf { it.isNotEmpty() }
        val project = c.query["project"]?.toIntOrNull()?.let(::projectName)
        return sorted(mine(c).filter { (state == null || it.state == state) && (key == null || it.name.contains(key) || it.phone.contains(key)) &&
            (vin == null || it.vin == vin) && (project == null || it.project == project) })
    }

    pendingCounters["bookingNum"] = { u -> data.bookings.count { it.orgId == u.lastLoginOrgId && it.state == STATES[0] } }

    route("GET", "/api/app/booking-order/list") { c -> cursorPage(filtered(c).map { it.listItem() }, c.query, { it["creatTime"] as String }, { it["id"].toString() }) }
    route("GET", "/api/app/booking-order/today-list") { c ->
        val today = fmt(Date(), "yyyy-MM-dd")
        val list = sorted(mine(c).filter { day(it.bookingTimeBegin) == today && it.state == STATES[1] }).map { it.listItem() }
        mapOf("pageNextList" to cursorPage(list, c.query, { it["creatTime"] as String }, { it["id"].toString() }), "allCount" to list.size)
    }
    route("GET", "/api/app/booking-order/time-quantum") { c ->
        val date = parse(c.query["date"]) ?: throw Fail(400, "缺少参数date")
        slots(c, date).map { (b, e) ->
            mapOf("orgId" to null, "beginTime" to b, "endTime" to e, "allCount" to SLOT_CAPACITY * SLOT_HOURS.count(),
                "vehicleCount" to SLOT_CAPACITY, "bookingCount" to activeIn(c, b).size)
        }
    }
    route("GET", "/api/app/booking-order/vehicle/brands") {
        data.catalogue.keys.mapIndexed { i, b -> mapOf("id" to i + 1, "name" to b, "letter" to data.letters[b]) }
    }
    route("GET", "/api/app/booking-order/vehicle/{brandId}/serials") { c ->
        val brand = data.catalogue.values.toList().getOrNull((c.groups[0].toIntOrNull() ?: 0) - 1) ?: throw Fail(10404, "品牌不存在")
        val base = (c.groups[0].toInt()) * 100
        brand.keys.mapIndexed { i, s -> mapOf("id" to base + i + 1, "name" to s, "letter" to null) }
    }
    route("GET", "/api/app/booking-order/vehicle/{serial}/types") { c ->
        val id = c.groups[0].toIntOrNull() ?: 0
        val brand = data.catalogue.values.toList().getOrNull(id / 100 - 1) ?: throw Fail(10404, "车系不存在")
        val models = brand.values.toList().getOrNull(id % 100 - 1) ?: throw Fail(10404, "车系不存在")
        models.mapIndexed { i, m -> mapOf("id" to id * 100 + i + 1, "name" to m, "letter" to null) }
    }
    route("GET", "/api/app/booking-order/customer") { c ->
        val phone = c.query["phone"]?.trim().orEmpty()
        if (!Regex("^1\\d{10}$").matches(phone)) throw Fail(10006, "请输入正确的手机号")
        val own = mine(c).filter { it.phone == phone }
        mapOf("name" to own.firstOrNull()?.name, "vehicleInfos" to own.distinctBy { it.vin }.map {
            mapOf("plateNumber" to it.plateNumber, "vin" to it.vin, "color" to it.color, "vehicleBrand" to it.vehicleBrand,
                "vehicleSerial" to it.vehicleSerial, "vehicleType" to it.vehicleType)
        })
    }
    fun create(c: Call, source: String): Any? {
        val begin = c.str("bookingTimeBegin") ?: throw Fail(10011, "请选择预约时间")
        val end = c.str("bookingTimeEnd") ?: throw Fail(10011, "请选择预约时间")
        if (activeIn(c, begin).size >= SLOT_CAPACITY) throw Fail(10012, "该时间段已约满，请重新选择")
        val project = projectName(int(c, "project"))
        data.bookings += Booking(data.nextId++, store(c), c.need("phone"), c.need("name"), c.str("plateNumber"), c.str("vin"),
            c.str("vehicleBrand"), c.str("vehicleSerial"), c.str("vehicleType") ?: c.str("vehicleModel"), null,
            (c.str("orderMileage") ?: c.str("currentMileage"))?.toIntOrNull(), project, begin, end, source, STATES[0], fmt(Date()))
        return null
    }
    route("POST", "/api/app/booking-order") { c -> create(c, "APP") }
    route("POST", "/api/app/collision/order/{indexId}") { c -> create(c, "COLLISION") }
    route("PUT", "/api/app/booking-order/date") { c ->
        val b = booking(c, int(c, "orderId")?.toString())
        if (b.state != STATES[1]) throw Fail(10013, "当前状态不可变更时间")
        b.bookingTimeBegin = c.need("bookingTimeBegin")
        b.bookingTimeEnd = c.need("bookingTimeEnd")
        null
    }
    route("PUT", "/api/app/booking-order/state") { c ->
        val b = booking(c, int(c, "orderId")?.toString())
        when (val state = int(c, "state")) {
            1 -> {
                if (b.state != STATES[0] && b.state != STATES[1]) throw Fail(10013, "当前状态不可受理")
                c.str("bookingTimeBegin")?.takeIf { it.isNotEmpty() }?.let { b.bookingTimeBegin = it }
                c.str("bookingTimeEnd")?.takeIf { it.isNotEmpty() }?.let { b.bookingTimeEnd = it }
                int(c, "project")?.let { b.project = projectName(it) }
                b.state = STATES[1]; b.acceptTime = fmt(Date())
                null
            }
            2, 4 -> {
                val allowed = if (state == 2) STATES[1] else STATES[0]
                if (b.state != allowed) throw Fail(10013, "当前状态不可${if (state == 2) "关闭" else "取消"}")
                b.state = STATES[state]; b.endTime = fmt(Date())
                null
            }
            3 -> {
                if (b.state != STATES[1] && !(b.state == STATES[3] && b.arriveAuditState == 2)) throw Fail(10013, "当前状态不可确认到店")
                val evidence = strList(c, "evidence")
                if (evidence.isEmpty()) throw Fail(10014, "到店凭证不能为空")
                val arrive = c.need("arriveTime")
                b.state = STATES[3]; b.arriveTime = arrive; b.evidence = evidence
                b.maintenance = if (int(c, "maintenanceState") == 1) MAINTAINED else NOT_MAINTAINED
                // The system passes an arrival on the booked day; anything else goes to a manual audit.
                val passed = day(arrive) == day(b.bookingTimeBegin)
                b.arriveAuditType = "系统审核"
                b.arriveAuditState = if (passed) 1 else 0
                mapOf("isSuccess" to passed)
            }
            else -> throw Fail(400, "未知状态$state")
        }
    }
    route("GET", "/api/app/booking-data/calendar") { c ->
        val year = c.query["currentYear"]?.toIntOrNull() ?: throw Fail(400, "缺少参数currentYear")
        val month = c.query["currentMonth"]?.toIntOrNull() ?: throw Fail(400, "缺少参数currentMonth")
        val cal = Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }
        (1..cal.getActualMaximum(Calendar.DAY_OF_MONTH)).map { d ->
            cal.set(Calendar.DAY_OF_MONTH, d)
            val key = fmt(cal.time, "yyyy-MM-dd")
            val booked = mine(c).count { day(it.bookingTimeBegin) == key && it.state != STATES[4] }
            val all = SLOT_CAPACITY * SLOT_HOURS.count()
            mapOf("currentDate" to fmt(cal.time), "active" to 1, "allCount" to all, "surplusCount" to (all - booked), "bookingCount" to booked)
        }
    }
    route("GET", "/api/app/booking-data/calendar/detail") { c ->
        val date = parse(c.query["currentDate"]) ?: throw Fail(400, "缺少参数currentDate")
        val times = slots(c, date).map { (b, e) ->
            val orders = activeIn(c, b)
            mapOf("beginTime" to b, "endTime" to e, "allCount" to SLOT_CAPACITY.toString(), "bookingCount" to orders.size.toString(),
                "orderList" to orders.map { mapOf("plateNumber" to it.plateNumber, "name" to it.name, "project" to it.project, "phone" to it.phone, "orderId" to it.id) })
        }
        val booked = times.sumOf { (it["bookingCount"] as String).toInt() }
        val all = SLOT_CAPACITY * SLOT_HOURS.count()
        mapOf("allCount" to all, "bookingCount" to booked, "surplusCount" to all - booked, "timeList" to times)
    }
    route("POST", "/api/app/booking-order/maintenance") { c ->
        val b = booking(c, int(c, "orderId")?.toString())
        if (b.state != STATES[3] || b.maintenance != MAINTAINED) throw Fail(10013, "当前订单不可补全到店数据")
        b.price = c.str("price")?.toDoubleOrNull() ?: throw Fail(10015, "请输入维保金额")
        b.priceEvidence = strList(c, "evidence")
        b.auditState = RUNNING
        null
    }
    route("GET", "/api/app/booking-order/{orderId}/maintenance") { c ->
        val b = booking(c, c.groups[0])
        mapOf("authType" to "PRIVATE", "price" to b.price, "evidence" to b.priceEvidence, "orderId" to b.id)
    }
    route("PUT", "/api/app/booking-order/maintenance/state") { c ->
        val b = booking(c, int(c, "id")?.toString())
        if (b.state != STATES[3]) throw Fail(10013, "当前订单不可变更维保状态")
        b.maintenance = if (int(c, "maintenanceState") == 1) MAINTAINED else NOT_MAINTAINED
        null
    }
    route("POST", "/api/app/booking-order/appeal") { c ->
        val b = booking(c, int(c, "orderId")?.toString())
        if (b.state != STATES[2]) throw Fail(10013, "当前订单不可申诉")
        val arrive = c.need("arriveTime")
        b.appeal = mapOf("orderId" to b.id, "arriveTime" to arrive, "leaveTime" to c.str("leaveTime"),
            "maintenanceState" to (int(c, "maintenanceState") ?: 1), "evidence" to strList(c, "evidence"), "authType" to "PRIVATE")
        // An arrival on the booked day is confirmed at once; otherwise the appeal waits for a manual audit.
        if (day(arrive) == day(b.bookingTimeBegin)) {
            b.applyState = SUCCESS; b.state = STATES[3]; b.arriveTime = arrive
            b.maintenance = if (int(c, "maintenanceState") == 0) NOT_MAINTAINED else MAINTAINED
            mapOf("appealResult" to "申述成功", "appealMsg" to "订单已变更为已到店")
        } else {
            b.applyState = RUNNING
            mapOf("appealResult" to "申述已提交", "appealMsg" to "到店时间与预约日期不符，已转人工审核")
        }
    }
    route("GET", "/api/app/booking-order/{orderId}/appeal") { c -> booking(c, c.groups[0]).appeal ?: throw Fail(10404, "暂无申诉信息") }
    route("GET", "/api/app/booking-order/{id}/is-appeal") { c ->
        val b = booking(c, c.groups[0])
        mapOf("appeal" to (b.state == STATES[2] && b.applyState != RUNNING && b.applyState != SUCCESS), "first" to (b.appeal == null))
    }
    route("GET", "/api/app/booking-order/{id}/arrive-audit-data") { c ->
        val b = booking(c, c.groups[0])
        mapOf("authType" to "PRIVATE", "arriveTime" to b.arriveTime, "evidence" to b.evidence,
            "maintenanceState" to if (b.maintenance == MAINTAINED) 1 else 0)
    }
    route("GET", "/api/app/booking-order/{orderId}/remark") { c ->
        val b = booking(c, c.groups[0])
        val list = b.remarks.sortedByDescending { it.time }.map { mapOf("remarkDate" to it.time, "name" to it.name, "remarkInfo" to it.info) }
        cursorPage(list, c.query, { it["remarkDate"] as String }, { it["remarkDate"] as String })
    }
    route("POST", "/api/app/booking-order/{orderId}/remark") { c ->
        val b = booking(c, c.groups[0])
        b.remarks += Remark(fmt(Date()), c.user.name, c.need("remarkInfo"))
        null
    }
    route("GET", "/api/app/booking-order/{id}") { c -> booking(c, c.groups[0]).detail() }
}
