/*
 * Rounds numbers to a fixed count of decimals through BigDecimal, half up by default, and formats
 * doubles as plain decimal text without scientific notation. A null input returns null.
 */
package unnamed

import java.math.BigDecimal
import java.text.DecimalFormat

object NumberUtils {
    fun roundDouble(
        numberDouble: Double?,
        scale: Int = 2,
        roundingMode: Int = BigDecimal.ROUND_HALF_UP
    ): Double? =
        numberDouble?.let { BigDecimal.valueOf(it).setScale(scale, roundingMode).toDouble() }

    fun roundString(
        numberString: String?,
        scale: Int = 2,
        roundingMode: Int = BigDecimal.ROUND_HALF_UP
    ): String? {
        return numberString?.let {
            // Non-numeric text makes the BigDecimal constructor throw NumberFormatException, which
            // is not caught here; the result keeps trailing zeros, so "1" at scale 2 gives "1.00".
            BigDecimal(numberString).setScale(scale, roundingMode).toString()
        }
    }

    /** The same as [roundString], written on the number text: "12.345".roundString(2) gives "12.35". */
    fun String?.roundString(scale: Int = 2): String? = roundString(this, scale)

    /** The same as [roundDouble], written on the number. */
    fun Double?.roundDouble(scale: Int = 2): Double? = roundDouble(this, scale)

    /** Number text kept to [scale] decimals, rounded half up: "12.3".formatDecimal(2) gives "12.30". */
    fun String?.formatDecimal(scale: Int): String? = roundString(this, scale)

    fun roundToString(
        numberDouble: Double?,
        scale: Int = 2,
        roundingMode: Int = BigDecimal.ROUND_HALF_UP
    ): String? {
        return numberDouble?.let {
            // Going through toString avoids the binary expansion: 1.005 becomes "1.005" and then
            // "1.01" at scale 2.
            val bigDecimal = BigDecimal(it.toString())
            bigDecimal.setScale(scale, roundingMode).toString()
        }
    }

    fun Double?.toFixed2(): String? {
        return this?.let { roundToString(it, 2) }
    }

    /**
     * 将以科学计数显示的数据转为正常的长度
     */
    fun formatDecimal(v: Double?): String? {
        var decimalAmount: String?
        try {
            // There is no grouping and at most 11 fraction digits, so 1.5E7 prints as "15000000";
            // a null v makes format throw, and the catch turns that into null.
            val df = DecimalFormat("###################.###########") // 格式化
            decimalAmount = df.format(v)    // 消去科学计数法
        } catch (e: Exception) {
            decimalAmount = null
        }
        return decimalAmount
    }

    fun formatDecimalShort(v: Double?): String? {
        var decimalAmount: String?
        try {
            // Only two fraction digits are kept, so 1234.5678 becomes "1234.57".
            val df = DecimalFormat("###################.##")   // 格式化
            decimalAmount = df.format(v)    // 消去科学计数法
        } catch (e: Exception) {
            decimalAmount = null
        }
        return decimalAmount
    }
}
