/*
 * Stand-in backend (see GaiaBackend): the QR code endpoints of QRCodeApi and CouponApi — coupons redeemed by
 * scan or by number, subsidy (equity) check codes verified by scan or by typing, and web-console login codes.
 * The scanned codes are URLs on this server (qrcode/coupon, qrcode/equity, qrcode/login with a `type` query),
 * so the app's @Url calls reach it too; couponUrl/equityUrl/loginUrl build them.
 * A verified check code creates the subsidy application of its kind (SubsidyRoutes), to be applied for, under the
 * id that the verification answers.
 */
package backend

import java.util.UUID

class Coupon(val couponNo: String, val orgId: String, val name: String, val phone: String, val vin: String?,
             val couponName: String, val couponType: Int, val amount: Double?, val discount: Double?,
             val serviceName: String?, val measureUnit: String?, val pay: Boolean, val receiveTime: String,
             val useValidTime: String, val useInvalidTime: String, var verified: Boolean = false, var verifiedAt: String? = null)

class CheckCode(val checkCode: String, val equityType: String, val vin: String, val plateNumber: String,
                val vehicleBrand: String, val vehicleSerial: String, val vehicleType: String,
                val beginServiceTime: String, val endServiceTime: String, val maxDeduction: Double,
                val ownerName: String, val ownerPhone: String, var usedBy: String? = null)

/** The application kind (SubsidyRoutes) of each of the app's equity types (SubsidyType keys). */
val EQUITY_KINDS = mapOf("TRAVEL_SUBSIDY" to "travel", "WXWY" to "repair", "GCWY" to "scratch", "CCWY" to "window",
    "SXX" to "fix", "ZJWY" to "discount")

/** A web console login waiting for the app: token -> state (WAIT, CONFIRMED, CANCELLED). */
class LoginCode(val token: String, var state: String = "WAIT", var userId: String? = null)

class QrData {
    val coupons = ArrayList<Coupon>()
    val checkCodes = ArrayList<CheckCode>()
    val logins = LinkedHashMap<String, LoginCode>()

    companion object {
        fun seed() = QrData().apply {
            val t = "2024-01-01T10:00:00+0800"; val from = "2024-01-01T00:00:00+0800"; val to = "2099-12-31T23:59:59+0800"
            coupons += Coupon("C0010000001", "1001", "张三", "13900000001", "LSVAB1234567890A1", "保养抵扣券", 1, 300.0, 50.0, null, null, false, t, from, to)
            coupons += Coupon("C0010000002", "1001", "李四", "13900000002", null, "工时折扣券", 2, 500.0, 8.5, null, null, true, t, from, to)
            coupons += Coupon("C0010000003", "1001", "王五", "13900000003", "LSVAB1234567890A3", "免费洗车券", 3, null, 1.0, "洗车", "次", false, t, from, to)
            coupons += Coupon("C0020000001", "1002", "赵六", "13900000004", null, "保养抵扣券", 1, 200.0, 30.0, null, null, false, t, from, to)
            coupons += Coupon("C0010000009", "1001", "张三", "13900000001", null, "过期券", 1, 100.0, 10.0, null, null, false, t, from, "2020-01-01T00:00:00+0800")
            fun code(n: Int, type: String, plate: String, serial: String, owner: String, until: String = to) {
                checkCodes += CheckCode("QY%016d".format(n), type, "LSVAB1234567890B$n", plate, "大众", serial, "2022款 330TSI", from, until,
                    500.0 + n * 100, owner, "1370000100$n")
            }
            code(1, "WXWY", "京A12345", "帕萨特", "钱一")
            code(2, "TRAVEL_SUBSIDY", "京A23456", "途观L", "钱二")
            code(3, "GCWY", "京B34567", "明锐", "钱三")
            code(4, "CCWY", "京C45678", "迈腾", "钱四", "2020-01-01T00:00:00+0800")  // expired
            code(5, "CCWY", "京C56789", "速腾", "钱五")
            code(6, "SXX", "京D67890", "宝来", "钱六")
            code(7, "ZJWY", "京E78901", "朗逸", "钱七")
            logins["LOGINTOKEN0001"] = LoginCode("LOGINTOKEN0001")
        }
    }
}

private val qrData = java.util.WeakHashMap<GaiaBackend, QrData>()
val GaiaBackend.qr: QrData get() = qrData.getOrPut(this) { QrData.seed() }

fun GaiaBackend.couponUrl(couponNo: String) = "${baseUrl}api/app/qrcode/coupon?type=COUPON&couponNo=$couponNo"
fun GaiaBackend.equityUrl(checkCode: String) = "${baseUrl}api/app/qrcode/equity?type=EQUITY&checkCode=$checkCode"
/** A new web-console login code, as the console would show it. */
fun GaiaBackend.loginUrl(): String {
    val token = UUID.randomUUID().toString().replace("-", "")
    qr.logins[token] = LoginCode(token)
    return "${baseUrl}api/app/qrcode/login?type=LOGIN&token=$token"
}

private fun Coupon.json() = mapOf("name" to name, "phone" to phone, "receiveTime" to receiveTime, "useValidTime" to useValidTime,
    "useInvalidTime" to useInvalidTime, "couponNo" to couponNo, "vin" to vin, "couponName" to couponName, "couponType" to couponType,
    "amount" to amount, "discount" to discount, "serviceName" to serviceName, "measureUnit" to measureUnit, "pay" to pay)

private fun CheckCode.json() = mapOf("checkCode" to checkCode, "equityType" to equityType, "beginServiceTime" to beginServiceTime,
    "endServiceTime" to endServiceTime, "vin" to vin, "plateNumber" to plateNumber, "vehicleBrand" to vehicleBrand,
    "vehicleSerial" to vehicleSerial, "vehicleType" to vehicleType)

private fun GaiaBackend.coupon(c: Call, no: String?): Coupon {
    val k = no?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "请输入券码")
    val cp = qr.coupons.firstOrNull { it.couponNo.equals(k, true) } ?: throw Fail(20001, "券码不存在")
    if (cp.orgId != c.user.lastLoginOrgId) throw Fail(20002, "该券不属于当前门店")
    if (cp.verified) throw Fail(20003, "该券已核销")
    if (cp.useInvalidTime < Db.now()) throw Fail(20004, "该券已过期")
    return cp
}

private fun GaiaBackend.checkCode(code: String?): CheckCode {
    val k = code?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "请输入核销码")
    val cc = qr.checkCodes.firstOrNull { it.checkCode.equals(k, true) } ?: throw Fail(20011, "核销码不存在")
    if (cc.usedBy != null) throw Fail(20012, "该核销码已核销")
    return cc
}

internal fun GaiaBackend.qrcodeRoutes() {
    route("GET", "/api/app/qrcode/coupon") { c -> coupon(c, c.query["couponNo"]).json() }
    route("GET", "/api/app/coupon/verificate/detail") { c -> coupon(c, c.query["couponNo"]).json() }
    route("PATCH", "/api/app/coupon/verificate") { c ->
        val cp = coupon(c, c.str("couponNo"))
        cp.verified = true
        cp.verifiedAt = Db.now()
        null
    }
    route("GET", "/api/app/qrcode/equity") { c -> checkCode(c.query["checkCode"]).json() }
    route("GET", "/api/app/subsidy/check") { c -> checkCode(c.query["checkCode"]).json() }
    route("PUT", "/api/app/subsidy/check") { c ->
        val cc = checkCode(c.str("checkCode"))
        val org = c.user.lastLoginOrgId ?: throw Fail(400, "请先选择门店")
        if (c.str("equityType") != null && c.str("equityType") != cc.equityType) throw Fail(20013, "核销码类型不符")
        if (cc.endServiceTime < Db.now())
            return@route mapOf("id" to null, "equityType" to cc.equityType, "failReason" to "服务已过期", "maxDeduction" to null)
        val kind = EQUITY_KINDS[cc.equityType] ?: throw Fail(20014, "核销码类型错误")
        val id = "$kind-${cc.checkCode}"
        subsidy.applications += SubsidyApplication(id, kind, org, "SB${cc.checkCode.takeLast(8)}", cc.vin, cc.plateNumber,
            cc.vehicleBrand, cc.vehicleSerial, cc.vehicleType, cc.ownerName, cc.ownerPhone, Db.now(), c.str("checkType") ?: "INPUT",
            cc.maxDeduction, "TO_APPLY")
        cc.usedBy = id
        mapOf("id" to id, "equityType" to cc.equityType, "failReason" to null, "maxDeduction" to cc.maxDeduction)
    }
    route("GET", "/api/app/qrcode/login") { c ->
        val t = qr.logins[c.query["token"]] ?: throw Fail(20021, "二维码已失效")
        if (t.state != "WAIT") throw Fail(20022, "二维码已使用，请刷新网页二维码")
        mapOf("token" to t.token)
    }
    route("PUT", "/api/app/user/login/qrcode/operate") { c ->
        val t = qr.logins[c.need("code")] ?: throw Fail(20021, "二维码已失效")
        if (t.state != "WAIT") throw Fail(20022, "二维码已使用，请刷新网页二维码")
        when (c.json.get("action")?.asInt) {
            1 -> { t.state = "CONFIRMED"; t.userId = c.user.id }
            2 -> t.state = "CANCELLED"
            else -> throw Fail(400, "操作类型错误")
        }
        null
    }
}
