/*
 * Stand-in backend (see GaiaBackend): the QR code endpoints of QRCodeApi and CouponApi — coupons redeemed by
 * scan or by number, subsidy (equity) check codes verified by scan or by typing, and web-console login codes.
 * The scanned codes are URLs on this server (qrcode/coupon, qrcode/equity, qrcode/login with a `type` query),
 * so the app's @Url calls reach it too; couponUrl/equityUrl/loginUrl build them.
 * No subsidy-application records are held by another routes file yet, so verified check codes are kept here
 * (QrData.verified) as the created application records.
 */
package backend

import java.util.UUID

class Coupon(val couponNo: String, val orgId: String, val name: String, val phone: String, val vin: String?,
             val couponName: String, val couponType: Int, val amount: Double?, val discount: Double?,
             val serviceName: String?, val measureUnit: String?, val pay: Boolean, val receiveTime: String,
             val useValidTime: String, val useInvalidTime: String, var verified: Boolean = false, var verifiedAt: String? = null)

class CheckCode(val checkCode: String, val equityType: String, val vin: String, val plateNumber: String,
                val vehicleBrand: String, val vehicleSerial: String, val vehicleType: String,
                val beginServiceTime: String, val endServiceTime: String, val maxDeduction: Double, var usedBy: String? = null)

/** A subsidy application created by verifying a check code. */
class VerifiedSubsidy(val id: String, val orgId: String, val equityType: String, val checkCode: String, val checkType: String?,
                      val vin: String, val time: String)

/** A web console login waiting for the app: token -> state (WAIT, CONFIRMED, CANCELLED). */
class LoginCode(val token: String, var state: String = "WAIT", var userId: String? = null)

class QrData {
    val coupons = ArrayList<Coupon>()
    val checkCodes = ArrayList<CheckCode>()
    val verified = ArrayList<VerifiedSubsidy>()
    val logins = LinkedHashMap<String, LoginCode>()

    companion object {
        fun seed() = QrData().apply {
            val t = "2024-01-01T10:00:00+0800"; val from = "2024-01-01T00:00:00+0800"; val to = "2099-12-31T23:59:59+0800"
            coupons += Coupon("C0010000001", "1001", "张三", "13900000001", "LSVAB1234567890A1", "保养抵扣券", 1, 300.0, 50.0, null, null, false, t, from, to)
            coupons += Coupon("C0010000002", "1001", "李四", "13900000002", null, "工时折扣券", 2, 500.0, 8.5, null, null, true, t, from, to)
            coupons += Coupon("C0010000003", "1001", "王五", "13900000003", "LSVAB1234567890A3", "免费洗车券", 3, null, 1.0, "洗车", "次", false, t, from, to)
            coupons += Coupon("C0020000001", "1002", "赵六", "13900000004", null, "保养抵扣券", 1, 200.0, 30.0, null, null, false, t, from, to)
            coupons += Coupon("C0010000009", "1001", "张三", "13900000001", null, "过期券", 1, 100.0, 10.0, null, null, false, t, from, "2020-01-01T00:00:00+0800")
            checkCodes += CheckCode("QY0000000000000001", "REPAIR", "LSVAB1234567890A1", "京A12345", "大众", "帕萨特", "2020款 330TSI", from, to, 2000.0)
            checkCodes += CheckCode("QY0000000000000002", "STEP", "LSVAB1234567890A2", "京A23456", "大众", "途观L", "2021款 380TSI", from, to, 500.0)
            checkCodes += CheckCode("QY0000000000000003", "GCWY", "LSVAB1234567890A3", "京B34567", "斯柯达", "明锐", "2019款 1.5L", from, to, 800.0)
            checkCodes += CheckCode("QY0000000000000004", "CCWY", "LSVAB1234567890A4", "京C45678", "大众", "迈腾", "2022款 380TSI", from, "2020-01-01T00:00:00+0800", 600.0)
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
        val id = "SUB" + (qr.verified.size + 1).toString().padStart(5, '0')
        qr.verified += VerifiedSubsidy(id, org, cc.equityType, cc.checkCode, c.str("checkType"), cc.vin, Db.now())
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
