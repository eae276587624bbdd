package unnamed

/**
 * 结算对象 / 结算方式的显示文字（见 [EnumLookup]）；空或未知的值给 null。
 */
object SettleTextMapper {
    fun settleTypeText(settleType: String?): String? = EnumLookup.getBeneficiaryTypeName(settleType)

    fun settleWayText(settleWay: String?): String? = EnumLookup.getOrderTypeValue(settleWay)
}
