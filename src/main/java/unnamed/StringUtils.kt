/*
 * String helpers written as extension functions on a singleton, plus wrappers that take the string
 * as the first argument. Several helpers treat null, blank and the text null in any letter case as
 * missing, and return a fallback, a dash, null or the input unchanged. Others check phone numbers,
 * passwords, VINs and plate numbers, decode Base64 images, open the dialer or wrap a message in an
 * exception.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.brasaza.gaia.core.net.GaiaException
import com.brasaza.gaia.core.net.GaiaResponse
import java.util.regex.Pattern

object StringUtils {
    fun String.base64toBitmap(): Bitmap? = try {
        // Only this exact JPEG data URI prefix is stripped. Any exception during decoding yields
        // null, and so does an image that BitmapFactory cannot read.
        val replace = this.replace("data:image/jpeg;base64,", "")
        val bytes = Base64.decode(replace, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (t: Throwable) {
        null
    }

    /**
     * 尝试获取字符串
     * 1、字符串不为空
     * 2、字符串不为"null"
     */
    fun String?.valueOrFallback(fallback: String?) = if (this.isNullOrBlank() || this.lowercase() == "null") {
        // For example, null, "  " and "NULL" all give the fallback, while "abc" is returned as it
        // is.
        fallback
    } else {
        this
    }

    /**
     * 假如输入字符串为空，则返回 "--"
     */
    fun String?.dashIfBlank() = if (this.isNullOrEmpty()) {
        "--"
    } else {
        // Only null or empty input becomes "--"; a whitespace-only string is returned unchanged.
        this
    }

    /**
     * 增加当前值，加与不加看是否为空
     */
    fun String?.appendUnitIfPresent(unit: String) = if (this.isNullOrBlank() || this.lowercase() == "null") {
        // A missing value comes back unchanged, so null stays null and "NULL" stays "NULL".
        // Otherwise the unit is appended, so "5" with "km" gives "5km".
        this
    } else {
        "$this$unit"
    }

    /**
     * 增加当前值，加与不加读取后缀
     */
    fun String?.suffixOrFallback(fallbackWhenBlank: String? = null, fallbackSuffix: String? = null) =
        if (this.isNullOrBlank() || this.lowercase() == "null") {
            // When no fallback is given, a missing value becomes "--".
            fallbackWhenBlank ?: "--"
        } else {
            if (fallbackSuffix.isNullOrEmpty()) {
                this
            } else {
                "$this$fallbackSuffix"
            }
        }

    /**
     * 增加前置，返回为null则无该控件
     */
    fun String?.prefixIfPresent(preTag: String = "") = if (this.isNullOrBlank() || this.lowercase() == "null") {
        // Returning null tells the caller to hide the control. Otherwise every v and V is removed
        // before the prefix is added, so "v1.2" with "Ver " gives "Ver 1.2".
        null
    } else {
        "$preTag${
            this.replace("v", "").replace("V", "")
        }"
    }

    /**
     * 去除首尾空白并删除换行符
     */
    fun String.trimStartEndAndEnter() = (this.trim().trim()).replace("\n", "")

    /**
     * 判断是否是手机号
     * 该规则针对所有手机号
     */
    fun String.checkPhoneFormat(): Boolean {
        // Only the length and the leading 1 are checked; the other characters are not validated.
        return this.length == 11 && this.startsWith("1")
    }

    /**
     * 验证密码:长度为6~20，同时必须包括大小写字母、数字
     */
    fun String.checkPasswordFormat(): Boolean {
        // The lookaheads require at least one uppercase letter, one lowercase letter and one
        // digit, and the character class allows nothing else. So "Abc123" passes, while "abc123"
        // and "Abc12!" fail.
        val regex = "^(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])[a-zA-Z0-9]{6,20}\$"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(this)
        return matcher.matches()
    }

    /**
     * 校验VIN
     */
    fun String.checkVin() = Pattern.compile("^[0-9A-HJ-NPR-Z]{17}$").matcher(this).matches()

    /**
     * 校验车牌号格式
     */
    fun String.checkPlatNumFormat(): Boolean =
        Pattern.compile("^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领]{1}[A-Z]{1}[A-HJ-NP-Z0-9]{4,5}[A-HJ-NP-Z0-9领使警学挂港澳试超]{1}$")
            .matcher(this).matches()

    /**
    中文或字母
     */
    fun String?.isChineseOrLetters(): Boolean {
        // matches() requires the whole input to fit, so any string of 21 or more characters fails.
        val regex = "[a-zA-Z|\u4e00-\u9fa5]{1,20}$" // 只允许输入1到20个的中文、字母
        val p = Pattern.compile(regex)
        // Null input returns false before any matching is done.
        val m = p.matcher(this ?: return false)
        return m.matches()
    }

    /**
     * 拨打电话
     */
    fun String.callPhone(activity: Activity) {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        intent.data = Uri.parse("tel:$this")
        activity.startActivity(intent)
    }

    /**
     * Wraps the message in a response with the fixed code 1001 and null data.
     */
    fun String.toGaiaException() =
        GaiaException(GaiaResponse(1001, null, this))

    // Facades for callers that pass the receiver as the first argument.
    @JvmName("valueOrFallbackOf")
    fun valueOrFallback(value: String?, fallback: String? = "--") = value.valueOrFallback(fallback)

    /**
     * JvmName gives each wrapper its own JVM name, so it does not clash with the extension it
     * calls, which compiles to the same signature. The valueOrFallback wrapper also adds a "--"
     * default.
     */
    @JvmName("appendUnitIfPresentOf")
    fun appendUnitIfPresent(value: String?, unit: String) = value.appendUnitIfPresent(unit)

    @JvmName("suffixOrFallbackOf")
    fun suffixOrFallback(value: String?, fallbackWhenBlank: String? = null, fallbackSuffix: String? = null) =
        value.suffixOrFallback(fallbackWhenBlank, fallbackSuffix)

    @JvmName("toGaiaExceptionOf")
    fun toGaiaException(message: String) = message.toGaiaException()

    /**
     * The wrappers below need no JvmName because their names differ from those of the extensions
     * they call.
     */
    fun decodeBase64Bitmap(base64: String) = base64.base64toBitmap()

    fun trimAndStripNewlines(text: String) = text.trimStartEndAndEnter()

    fun dialPhone(phone: String, activity: Activity) = phone.callPhone(activity)

    fun isPhoneNumber(phone: String) = phone.checkPhoneFormat()

    fun isValidPassword(password: String) = password.checkPasswordFormat()

    fun isPlateNumber(plateNumber: String) = plateNumber.checkPlatNumFormat()
}
