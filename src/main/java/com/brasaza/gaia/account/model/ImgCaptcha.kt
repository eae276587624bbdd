/*
 * Pairs a captcha key with its image string and implements Parcelable, writing and reading both
 * strings in the same order.
 */
package com.brasaza.gaia.account.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class ImgCaptcha(val captcha_key:String,val captcha_img:String):Parcelable {
    /**
     * Reads the key and then the image, matching writeToParcel. The !! throws NullPointerException
     * if either string read back is null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(captcha_key)
        parcel.writeString(captcha_img)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImgCaptcha> {
        override fun createFromParcel(parcel: Parcel): ImgCaptcha {
            return ImgCaptcha(parcel)
        }

        override fun newArray(size: Int): Array<ImgCaptcha?> {
            return  arrayOfNulls(size)
        }
    }
}
