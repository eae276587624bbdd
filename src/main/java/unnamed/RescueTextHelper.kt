/*
 * Maps rescue-clue status codes, collision message types, repair codes and reject reason codes to
 * display labels, drawable ids and colors, and builds a shareable text summary of a clue. Each
 * lookup is a stateless `when` with a fallback for unmatched or null input: "--", an empty string,
 * -1 or a default color. `buildClueSummary` reuses `getCollisionHint`, and it reads the signed-in
 * user's organization and a stored short URL.
 */
package unnamed

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM
import com.tencent.mmkv.MMKV

/** 救援线索文本与标签辅助（状态、拒绝原因等）。 */
object RescueTextHelper {

    /**
     * Null and any unlisted code fall to "--", unlike the other label helpers here, which return
     * an empty string.
     */
    fun getStatusLabel(caseStatus: String?): String = when (caseStatus) {
        "TO_AUDIT" -> "待审核"
        "TO_ASSESS" -> "待评定"
        "TO_INVITE" -> "待邀约"
        "TRAILER" -> "需要拖车"
        "MINOR" -> "轻微车损"
        "REJECT" -> "已驳回"
        "VEHICLE_FAILURE" -> "车辆故障"
        "RESCUE" -> "申请救援"
        "REPAIR" -> "需要维修"
        "VAILD" -> "漏报有效"
        "INVAILD" -> "漏报无效"
        "NOT_HIT" -> "未命中"
        "STOLEN_DAMAGE" -> "被盗受损"
        "INVITED_FAILED" -> "邀约失败"
        "INVITED" -> "已预约"
        "INVITED_SUCCESS" -> "邀约成功"
        "CLOSED" -> "已关闭"
        "COLLISION_ALARM" -> "碰撞报警"
        "COLLISION_YESORNO" -> "疑似碰撞"
        "BENEFITS_SUBSIDY" -> "权益补贴"
        "UNKNOWN" -> "未知"
        else -> "--"
    }

    /**
     * Any type outside the four statuses yields -1, which is not a drawable resource, so callers
     * need to test for it before loading.
     */
    fun getCollisionIcon(messageType: Int): Int = when (messageType) {
        AccidentStatus.Confirm.code -> R.drawable.ic_collision_damage
        AccidentStatus.Analysis.code -> R.drawable.ic_collision_analyze
        AccidentStatus.Safe.code -> R.drawable.ic_collision_safe
        AccidentStatus.TakeCare.code -> R.drawable.ic_collision_caring
        else -> -1
    }

    /**
     * The parameter is nullable, and null matches no branch, so it yields an empty string.
     */
    fun getCollisionHint(messageType: Int?): String = when (messageType) {
        AccidentStatus.Confirm.code -> "确认事故"
        AccidentStatus.Analysis.code -> "疑似事故"
        AccidentStatus.Safe.code -> "核实安全"
        AccidentStatus.TakeCare.code -> "建议关怀"
        else -> ""
    }

    fun getRepairTypeLabel(value: String?): String = when (value) {
        "-1" -> "未知"
        "0" -> "轻微刮擦"
        "1" -> "需要维修"
        "2" -> "需要拖车"
        else -> ""
    }

    /**
     * Both lookups delegate to the enum's `fromKey`, and `orEmpty` turns an unknown key or null
     * into an empty string.
     */
    fun getCodeLabel(status: String?): String = FollowRemark.fromKey(status)?.value.orEmpty()

    fun getValueLabel(status: String?): String = ReturnReason.fromKey(status)?.value.orEmpty()

    fun getRejectReasonText(reasonType: String?): String = when (reasonType) {
        "REJECT_REASON_0" -> "其他"
        "REJECT_REASON_1" -> "维修到店凭证有误"
        "REJECT_REASON_2" -> "进厂时间与录入时间不一致"
        "REJECT_REASON_3" -> "未提供维修凭证"
        "REJECT_REASON_4" -> "宙斯系统内车牌号待更新"
        "REJECT_REASON_5" -> "维修金额有误"
        "REJECT_REASON_6" -> "车辆信息不一致"
        "REJECT_REASON_7" -> "维修产值凭证有误"
        "REJECT_REASON_8" -> "未录入维修金额"
        else -> ""
    }

    /**
     * Matches a mix of raw codes and labels from `getStatusLabel`. For TO_AUDIT, TO_ASSESS,
     * REJECT, VAILD and INVAILD, only the label form gets a specific color, and their raw codes
     * fall to `font_g2`.
     */
    fun getStatusColor(status: String?): Int {
        // Without an application context no color resource can be resolved, so a fixed parsed
        // color is returned instead.
        val ctx = AppHelper.context ?: return Color.parseColor("#3A3E45")
        return when (status) {
            "INVITED" -> ContextCompat.getColor(ctx, R.color.green)
            "NOT_HIT" -> ContextCompat.getColor(ctx, R.color.font_g4)
            "TO_INVITE" -> ContextCompat.getColor(ctx, R.color.orange_3)
            "INVITED_FAILED" -> ContextCompat.getColor(ctx, R.color.font_g4)
            "待审核" -> ContextCompat.getColor(ctx, R.color.orange_3)
            "已驳回" -> ContextCompat.getColor(ctx, R.color.red_2)
            "待评定" -> ContextCompat.getColor(ctx, R.color.orange_3)
            "INVITED_SUCCESS" -> ContextCompat.getColor(ctx, R.color.green)
            "漏报无效" -> ContextCompat.getColor(ctx, R.color.font_g4)
            "漏报有效" -> ContextCompat.getColor(ctx, R.color.primary_c1)
            "CLOSED" -> ContextCompat.getColor(ctx, R.color.font_g4)
            else -> ContextCompat.getColor(ctx, R.color.font_g2)
        }
    }

    fun buildClueSummary(data: RescueClueDetailVM.ClueDetailDataWrapper?): String {
        if (data == null) return ""
        val vehicle = data.detailData?.vehicleInfo
        val collision = data.detailData?.collisionDetail
        // The organization name comes from the entry in the user's org list whose `orgId` equals
        // `lastLoginOrgId`. No user or no match leaves it empty.
        var summary = """【示例车服】${UserSession.userInfo?.orgs?.find { it?.orgId == UserSession.userInfo?.lastLoginOrgId }?.orgName ?: ""}，您的客户"""

        val userName = vehicle?.contactPerson
        val userPhone = vehicle?.contactPhone
        // Name and phone share one quoted segment. For example, name A with a null phone gives "A
        // " in quotes, with a trailing space. If both are empty, the quotes are skipped.
        if (!userName.isNullOrEmpty() || !userPhone.isNullOrEmpty()) {
            summary += "\""
            if (!userName.isNullOrEmpty()) {
                summary += "$userName "
            }
            summary += "${userPhone ?: ""}\""
        }

        summary += "于"
        // Only a non-null converted time is quoted. The connector words around each value are
        // always appended, even when the value is missing.
        val occurTime = collision?.occurTime?.let { DateUtils.isoToDisplayDateTime(it) }
        if (occurTime != null) {
            summary += "\"$occurTime\""
        }

        summary += "驾驶"

        // Brand, series and model are joined without separators, and if all are missing the whole
        // segment is omitted.
        val carModel = StringUtils.valueOrFallback(vehicle?.vehicleBrand, "") +
                StringUtils.valueOrFallback(vehicle?.vehicleSerial, "") +
                StringUtils.valueOrFallback(vehicle?.vehicleModel, "")
        if (carModel.isNotEmpty()) {
            summary += "\"$carModel\""
        }

        vehicle?.plateNumber?.takeIf { it.isNotEmpty() }?.let {
            summary += "\"$it\""
        }

        vehicle?.vin?.takeIf { it.isNotEmpty() }?.let {
            summary += "\"$it\""
        }

        summary += "在"
        val address = collision?.collisionAddress
        val distance = collision?.distance
        // Address and distance share one quoted segment. A distance alone still opens the quotes
        // and adds the bracketed distance in km, rounded to two places.
        if (!address.isNullOrEmpty() || distance != null) {
            summary += "\""
            if (!address.isNullOrEmpty()) {
                summary += address
            }
            if (collision != null && distance != null) {
                val distanceValue = StringUtils.appendUnitIfPresent(NumberUtils.roundToString(distance, 2), "km")
                summary += "（距离本店${distanceValue}）"
            }
            summary += "\""
        }

        summary += "发生碰撞事故报警"
        // An unmatched `messageType` still appends empty parentheses, because `getCollisionHint`
        // returns an empty string for it.
        collision?.messageType?.let {
            summary += "(${getCollisionHint(it)})"
        }

        val followRemark = data.detailData?.clueStatusInfo?.serverFollowRemark
        if (!followRemark.isNullOrEmpty()) {
            summary += "($followRemark)"
        }

        // The short URL is read from default MMKV storage and added on its own line only when it
        // is non-empty.
        val updateShortUrl = MMKV.defaultMMKV().getString("KEY_OF_VERSION_UPDATE_SHORT_URL", "")
        if (!updateShortUrl.isNullOrEmpty()) summary += "\n$updateShortUrl"
        return summary
    }
}
