/*
 * Insurance product types, each with a key matching its constant name and a display label. The
 * label is private, so only the key can be read from outside.
 */
package unnamed

enum class InsuranceType(val key: String, private val value: String) {
    WXWY("WXWY", "维修无忧"),
    TRAVEL_SUBSIDY("TRAVEL_SUBSIDY", "代步补贴"),
    YCWY("YCWY", "安全无忧"),
    CCWY("CCWY", "车窗无忧"),
    GCWY("GCWY", "剐蹭补贴"),
    QSWY("QSWY", "全损无忧"),
    CXWY("CXWY", "出险无忧"),
    ZJWY("ZJWY", "折价无忧"),
    LSCX("LSCX", "绿色出行"),
    BJWY("BJWY", "保价保障"),
    JKRYW("JKRYW", "借款人意外"),
    CLFW("CLFW", "凯励程车联网服务"),
    YCWYB("YCWYB", "安全无忧(轮胎、驾意)"),
    JCYW("JCYW", "驾乘意外"),
    LTWY("LTWY", "轮胎补贴"),
    SXX("SXX", "随心修");
}
