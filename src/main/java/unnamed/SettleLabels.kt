package unnamed

/**
 * 结算对象 / 结算方式的显示文字（见 [EnumLookup]）；空或未知的值给 null。
 */
object SettleLabels {
    fun settleTypeLabel(settleType: String?): String? = EnumLookup.getBeneficiaryTypeName(settleType)

    fun settleWayLabel(settleWay: String?): String? = EnumLookup.getOrderTypeValue(settleWay)
}
