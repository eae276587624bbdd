/*
 * Carries five nullable card strings and implements Parcelable, so a card can be written into an
 * Android Parcel and rebuilt from it by the companion CREATOR.
 */
package com.brasaza.gaia.account.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class BusinessCard(
    var cardHeadUrl: String? = null, //名片头像
    var cardName: String? = null, //名片内容
    var cardPhone: String? = null,//手机号
    var cardOrgName: String? = null, //任职公司
    var cardPost: String? = null, //职务
) : Parcelable {

    /**
     * Writes the fields in constructor order. createFromParcel reads them back by position, so
     * both sequences must change together or values land in the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cardHeadUrl)
        parcel.writeString(cardName)
        parcel.writeString(cardPhone)
        parcel.writeString(cardOrgName)
        parcel.writeString(cardPost)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BusinessCard> {
        /**
         * Null fields survive the round trip because Parcel.writeString accepts null and
         * readString returns it.
         */
        override fun createFromParcel(parcel: Parcel): BusinessCard {
            return BusinessCard(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<BusinessCard?> {
            return arrayOfNulls(size)
        }
    }
}
