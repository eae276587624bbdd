/*
 * Carries one coupon's details across Android component boundaries by writing its fields to a
 * Parcel and reading them back. writeToParcel and CouponCreator.createFromParcel must handle the
 * fields in the same order, because a Parcel holds only a sequence of values, not names. Each
 * nullable number and the Boolean is preceded by an int flag so that a null can be told apart from
 * a real value.
 */
package com.brasaza.gaia.qrcode.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Coupon(
    val name: String? = null,
    val phone: String? = null,
    val receiveTime: String? = null,
    val useValidTime: String? = null,
    val useInvalidTime: String? = null,
    val couponNo: String? = null,
    val vin: String? = null,
    val couponName: String? = null,
    val couponType: Int? = null,
    val amount: Double? = null,
    val discount: Double? = null,
    val serviceName: String? = null,
    val measureUnit: String? = null,
    val pay: Boolean? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(phone)
        dest.writeString(receiveTime)
        dest.writeString(useValidTime)
        dest.writeString(useInvalidTime)
        dest.writeString(couponNo)
        dest.writeString(vin)
        dest.writeString(couponName)
        // Writes flag 1 then the value when present, or flag 0 alone when null, and the reader
        // reads a value only after a nonzero flag. For example, a null couponType writes just 0,
        // and an amount of 12.5 then writes 1 followed by 12.5.
        if (couponType != null) {
            dest.writeInt(1)
            dest.writeInt(couponType)
        } else {
            dest.writeInt(0)
        }
        if (amount != null) {
            dest.writeInt(1)
            dest.writeDouble(amount)
        } else {
            dest.writeInt(0)
        }
        if (discount != null) {
            dest.writeInt(1)
            dest.writeDouble(discount)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(serviceName)
        dest.writeString(measureUnit)
        // The Boolean is stored as a flag plus an int: true writes 1 then 1, false writes 1 then
        // 0, and null writes just 0.
        if (pay != null) {
            dest.writeInt(1)
            dest.writeInt(if (pay) 1 else 0)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is where the Android framework
         * looks for a Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Coupon> = CouponCreator()
    }

    class CouponCreator : Parcelable.Creator<Coupon> {
        override fun createFromParcel(source: Parcel): Coupon {
            // The arguments are positional and Kotlin evaluates them left to right, so the reads
            // follow the constructor order. Reordering the constructor parameters without changing
            // writeToParcel would shift every later value.
            val coupon = Coupon(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                if (source.readInt() != 0) source.readInt() else null,
                if (source.readInt() != 0) source.readDouble() else null,
                if (source.readInt() != 0) source.readDouble() else null,
                source.readString(),
                source.readString(),
                if (source.readInt() != 0) source.readInt() != 0 else null
            )
            return coupon
        }

        override fun newArray(size: Int): Array<Coupon?> {
            return arrayOfNulls(size)
        }

    }
}
