/*
 * Stand-in backend (see GaiaBackend): the customer and vehicle search endpoints of SearchInfoApi — search, detail,
 * the customer's vehicles and coupons, the operation logs, and the edits (name, contact phones, mileage, vehicle
 * info, plate, maintenance info, unbinding), each logged in the customer's / vehicle's operation log.
 * Booking orders (/booking-order/list) and collision clues (/accident-clue/list) are served by their own routes.
 */
package backend

class Customer(val customerOrgId: String, val orgId: String, var name: String, val registerPhone: String?,
               var contacts: MutableList<String>, val source: String, val register: Boolean, val tagNames: List<String>,
               val firstKlicenLoginTime: String?, val oplog: MutableList<Map<String, String?>> = ArrayList())

class Vehicle(val cusVclOrgId: String, val vehicleId: String, val orgId: String, var customerOrgId: String?, val vin: String,
              var plateNumber: String?, var vehicleModelId: String?, var vehicleBrand: String, var vehicleSerial: String,
              var vehicleType: String, var purchaseDate: String?, var mileage: Double?, val installStatus: Boolean,
              val source: String, val bindTime: String, var bound: Boolean = true,
              var nextMaintenanceDate: String? = null, var nextMaintenanceMileage: Double? = null, var maintenanceStatus: String = "无提醒",
              var canEdit: Boolean = true,
              val oplog: MutableList<Map<String, String?>> = ArrayList())

class SearchData {
    val customers = ArrayList<Customer>()
    val vehicles = ArrayList<Vehicle>()

    companion object {
        fun seed() = SearchData().apply {
            val t = "2024-01-01T10:00:00+0800"
            customers += Customer("CO001", "1001", "张三", "13900000001", mutableListOf("13900000001"), "预约", true, listOf("高价值", "保养客户"), t)
            customers += Customer("CO002", "1001", "李四", "13900000002", mutableListOf("13900000002", "13700000002"), "到店", true, listOf("新客"), null)
            customers += Customer("CO003", "1001", "王五", null, mutableListOf("13900000003"), "导入", false, emptyList(), null)
            customers += Customer("CO004", "1002", "赵六", "13900000004", mutableListOf("13900000004"), "预约", true, emptyList(), t)
            vehicles += Vehicle("CV001", "V001", "1001", "CO001", "LSVAB1234567890A1", "京A12345", "M1", "大众", "帕萨特", "2020款 330TSI", t, 12000.0, true, "预约", t,
                nextMaintenanceDate = "2024-06-01T00:00:00+0800", nextMaintenanceMileage = 15000.0, maintenanceStatus = "正常提醒")
            vehicles += Vehicle("CV002", "V002", "1001", "CO001", "LSVAB1234567890A2", "京A23456", "M2", "大众", "途观L", "2021款 380TSI", null, 8000.0, false, "到店", t)
            vehicles += Vehicle("CV003", "V003", "1001", "CO003", "LSVAB1234567890A3", "京B34567", "M3", "斯柯达", "明锐", "2019款 1.5L", t, 30500.0, true, "导入", t)
            vehicles += Vehicle("CV004", "V004", "1002", "CO004", "LSVAB1234567890A4", "京C45678", "M4", "大众", "迈腾", "2022款 380TSI", t, 5000.0, false, "预约", t)
        }
    }
}

private val searchData = java.util.WeakHashMap<GaiaBackend, SearchData>()
val GaiaBackend.search: SearchData get() = searchData.getOrPut(this) { SearchData.seed() }

private fun log(list: MutableList<Map<String, String?>>, c: Call, type: String, content: String?) =
    list.add(0, mapOf("type" to type, "name" to c.user.name, "time" to Db.now(), "content" to content))

private fun GaiaBackend.customer(c: Call, id: String?) =
    search.customers.firstOrNull { it.customerOrgId == id && it.orgId == c.user.lastLoginOrgId } ?: throw Fail(10404, "客户不存在")

private fun GaiaBackend.vehicle(c: Call, pred: (Vehicle) -> Boolean) =
    search.vehicles.firstOrNull { it.orgId == c.user.lastLoginOrgId && pred(it) } ?: throw Fail(10404, "车辆不存在")

private fun GaiaBackend.customerJson(cu: Customer) = mapOf("customerOrgId" to cu.customerOrgId, "customerId" to cu.customerOrgId,
    "name" to cu.name, "registerPhone" to cu.registerPhone, "contacts" to cu.contacts, "source" to cu.source, "register" to cu.register,
    "isRegisterKlcStr" to if (cu.register) "是" else "否", "firstKlicenLoginTime" to cu.firstKlicenLoginTime, "tagNames" to cu.tagNames,
    "canEditName" to true)

private fun GaiaBackend.vehicleJson(v: Vehicle): Map<String, Any?> {
    val owner = search.customers.firstOrNull { it.customerOrgId == v.customerOrgId }
    return mapOf("vehicleId" to v.vehicleId, "cusVclOrgId" to v.cusVclOrgId, "vin" to v.vin, "plateNumber" to v.plateNumber,
        "vehicleModelId" to v.vehicleModelId, "vehicleBrand" to v.vehicleBrand, "vehicleSerial" to v.vehicleSerial, "vehicleType" to v.vehicleType,
        "vehicleTypeStr" to "${v.vehicleBrand} ${v.vehicleSerial} ${v.vehicleType}", "purchaseDate" to v.purchaseDate, "mileage" to v.mileage,
        "installStatus" to if (v.installStatus) "已安装" else "未安装", "buyOut" to false, "source" to v.source, "canEdit" to v.canEdit, "canUnbind" to v.bound,
        "cusVclBindStatus" to if (v.bound) "已绑定" else "已解绑", "customerName" to owner?.name, "customerPhone" to owner?.registerPhone)
}

private fun Vehicle.matches(k: String) = vin.contains(k, true) || plateNumber?.contains(k, true) == true

internal fun GaiaBackend.searchRoutes() {
    route("GET", "/api/app/customer/search") { c ->
        val k = c.query["keyword"]?.trim().orEmpty()
        if (k.isEmpty()) throw Fail(400, "请输入搜索内容")
        search.customers.filter { it.orgId == c.user.lastLoginOrgId && (it.name.contains(k) || it.registerPhone?.contains(k) == true || it.contacts.any { p -> p.contains(k) }) }
            .map { mapOf("customerOrgId" to it.customerOrgId, "name" to it.name, "registerPhone" to it.registerPhone, "source" to it.source,
                "registerKlicen" to it.register, "registerKlcText" to if (it.register) "已注册" else "未注册") }
    }
    route("GET", "/api/app/customer/phone-{phone}") { c ->
        search.customers.firstOrNull { it.orgId == c.user.lastLoginOrgId && (it.registerPhone == c.groups[0] || c.groups[0] in it.contacts) }?.let { customerJson(it) }
    }
    route("GET", "/api/app/customer/{id}/oplog") { c -> page(customer(c, c.groups[0]).oplog, c.query) }
    route("GET", "/api/app/customer/{id}") { c -> customerJson(customer(c, c.groups[0])) }
    route("PUT", "/api/app/customer/name") { c ->
        val cu = customer(c, c.need("customerOrgId"))
        val name = c.need("name")
        if (name.length > 64) throw Fail(400, "姓名过长")
        log(cu.oplog, c, "修改姓名", "${cu.name} → $name")
        cu.name = name
        null
    }
    route("PUT", "/api/app/customer/contacts") { c ->
        val cu = customer(c, c.need("customerOrgId"))
        val phones = c.json.getAsJsonArray("contacts")?.map { it.asString }.orEmpty()
        if (phones.any { !Regex("^1\\d{10}$").matches(it) }) throw Fail(10006, "手机号格式错误")
        log(cu.oplog, c, "修改联系手机号", phones.joinToString("、"))
        cu.contacts = phones.toMutableList()
        null
    }
    route("GET", "/api/app/vehicle/list-by-customer") { c ->
        val cu = customer(c, c.query["customerOrgId"])
        search.vehicles.filter { it.customerOrgId == cu.customerOrgId && it.bound }.map { vehicleJson(it) }
    }
    route("GET", "/api/app/vehicle/search") { c ->
        val k = c.query["keyword"]?.trim().orEmpty()
        if (k.isEmpty()) throw Fail(400, "请输入搜索内容")
        search.vehicles.filter { it.orgId == c.user.lastLoginOrgId && it.matches(k) }.map { vehicleJson(it) }
    }
    route("GET", "/api/app/vehicle/vin-{vin}") { c ->
        search.vehicles.firstOrNull { it.orgId == c.user.lastLoginOrgId && it.vin.equals(c.groups[0], true) }?.let { vehicleJson(it) }
    }
    route("GET", "/api/app/vehicle/{id}/oplog") { c -> page(vehicle(c) { it.cusVclOrgId == c.groups[0] }.oplog, c.query) }
    route("GET", "/api/app/vehicle/{vehicleId}/customer-and-maintenance") { c ->
        val v = vehicle(c) { it.vehicleId == c.groups[0] }
        val owner = search.customers.firstOrNull { it.customerOrgId == v.customerOrgId }
        mapOf("maintenanceInfo" to mapOf("maintenanceStatus" to v.maintenanceStatus, "nextMaintenanceDate" to v.nextMaintenanceDate,
                "nextMaintenanceMileage" to v.nextMaintenanceMileage),
            "vehicleOwner" to owner?.let { mapOf("name" to it.name, "phone" to it.registerPhone, "ownerType" to "个人", "cardType" to "身份证", "cardNumber" to null) },
            "customers" to search.vehicles.filter { it.vin == v.vin && it.orgId == v.orgId }.mapNotNull { b ->
                search.customers.firstOrNull { it.customerOrgId == b.customerOrgId }?.let { cu ->
                    mapOf("customerOrgId" to cu.customerOrgId, "cusVclOrgId" to b.cusVclOrgId, "name" to cu.name, "phone" to cu.registerPhone,
                        "source" to b.source, "bindTime" to b.bindTime, "canUnbind" to b.bound, "cusVclBindStatus" to if (b.bound) "已绑定" else "已解绑")
                }
            })
    }
    route("GET", "/api/app/vehicle/{vehicleId}/services") { c ->
        val v = vehicle(c) { it.vehicleId == c.groups[0] }
        val equity = qr.checkCodes.filter { it.vin == v.vin }.map {
            mapOf("serviceKey" to it.equityType, "serviceName" to it.equityType, "serviceStart" to it.beginServiceTime, "serviceEnd" to it.endServiceTime,
                "status" to if (it.usedBy != null) "已使用" else "有效")
        }
        mapOf("terminalList" to if (v.installStatus) listOf(mapOf("id" to 1, "name" to "车载终端", "model" to "T1", "manufacturerModel" to "示例终端", "status" to "在线")) else emptyList(),
            "equityList" to if (equity.isEmpty()) emptyList() else listOf(equity))
    }
    route("GET", "/api/app/vehicle/{vehicleId}") { c ->
        val cv = c.query["cusVclOrgId"]
        vehicleJson(vehicle(c) { it.vehicleId == c.groups[0] && (cv.isNullOrEmpty() || it.cusVclOrgId == cv) })
    }
    route("PUT", "/api/app/vehicle/{vehicleId}/mileage") { c ->
        val v = vehicle(c) { it.vehicleId == c.groups[0] }
        val m = c.need("mileage").toDoubleOrNull() ?: throw Fail(400, "里程格式错误")
        log(v.oplog, c, "修改里程", "${v.mileage} → $m")
        v.mileage = m
        null
    }
    route("PUT", "/api/app/vehicle/{vin}/maintenance-info") { c ->
        val v = vehicle(c) { it.vin == c.groups[0] }
        v.nextMaintenanceDate = c.str("nextMaintenanceDate") ?: throw Fail(400, "请选择下次保养时间")
        v.nextMaintenanceMileage = c.json.get("nextMaintenanceMileage")?.takeIf { !it.isJsonNull }?.asDouble
        v.maintenanceStatus = when (c.json.get("maintenanceStatus")?.takeIf { !it.isJsonNull }?.asInt) { 1 -> "永久忽略"; 2 -> "正常提醒"; else -> v.maintenanceStatus }
        log(v.oplog, c, "修改保养业务信息", "下次保养时间 ${v.nextMaintenanceDate}，${v.maintenanceStatus}")
        null
    }
    route("PUT", "/api/app/vehicle") { c ->
        val v = vehicle(c) { it.vehicleId == c.str("vehicleId") && (c.str("cusVclOrgId") == null || it.cusVclOrgId == c.str("cusVclOrgId")) }
        c.str("plateNumber")?.let { if (it != v.plateNumber) log(v.oplog, c, "修改车牌", "${v.plateNumber} → $it"); v.plateNumber = it }
        c.str("purchaseDate")?.let { v.purchaseDate = it }
        c.str("vehicleModelId")?.let { if (it != v.vehicleModelId) log(v.oplog, c, "修改车型", it); v.vehicleModelId = it
            appointment.modelNames(it.substringBefore('.').toIntOrNull() ?: 0)?.let { (brand, serial, model) ->
                v.vehicleBrand = brand; v.vehicleSerial = serial; v.vehicleType = model } }
        null
    }
    route("DELETE", "/api/app/vehicle/unbind/{cusVclOrgId}") { c ->
        val v = vehicle(c) { it.cusVclOrgId == c.groups[0] }
        if (!v.bound) throw Fail(10405, "车辆已解绑")
        v.bound = false
        log(v.oplog, c, "解绑车辆", null)
        search.customers.firstOrNull { it.customerOrgId == v.customerOrgId }?.let { log(it.oplog, c, "解绑车辆", v.vin) }
        null
    }
    route("GET", "/api/app/coupon/list") { c ->
        val cu = c.query["customerOrganizationId"]?.let { id -> search.customers.firstOrNull { it.customerOrgId == id } }
        val vin = c.query["vin"]
        val list = qr.coupons.filter { it.orgId == c.user.lastLoginOrgId && ((cu != null && it.phone == cu.registerPhone) || (vin != null && it.vin == vin)) }
            .map { mapOf("id" to it.couponNo.filter(Char::isDigit).toInt(), "couponName" to it.couponName, "couponType" to it.couponType, "amount" to it.amount,
                "discount" to it.discount, "serviceName" to it.serviceName, "measureUnit" to it.measureUnit, "pay" to it.pay,
                "orgId" to it.orgId, "orgName" to db.org(it.orgId)?.name, "receiveTime" to it.receiveTime, "useValidTime" to it.useValidTime,
                "useInvalidTime" to it.useInvalidTime, "verificateStatus" to when { it.verified -> 2; it.useInvalidTime < Db.now() -> 3; else -> 1 }) }
        mapOf("list" to list)
    }
}
