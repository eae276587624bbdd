/*
 * Describes one subsidy row for a multi-type list, with item type 3, and parcels it. The five
 * strings are written first in declaration order. They are followed by a presence int and, when
 * present, the nested service content. The creator reads them back in that same order.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 补贴列表的 data
 */
@Keep
data class SearchVehicleSubsidy(
    //key
    val serviceKey: String? = null,
    //补贴名
    val serviceName: String? = null,
    //状态
    val status: String? = null,
    //开始时间
    val serviceStart: String? = null,
    //结束时间
    val serviceEnd: String? = null,
    //特殊的额外的数据
    val serviceContent: SearchVehicleSubsidyServiceContent? = null
) : Parcelable, MultiItemEntity {
    override fun getItemType() = 3
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString records null on its own, so the strings need no presence marker, unlike the
        // service content below.
        parcel.writeString(serviceKey)
        parcel.writeString(serviceName)
        parcel.writeString(status)
        parcel.writeString(serviceStart)
        parcel.writeString(serviceEnd)
        if (serviceContent != null) {
            parcel.writeInt(1)
            // The content is written inline without a class name, so it is read back through its
            // CREATOR rather than readParcelable.
            serviceContent.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    class SearchVehicleSubsidyCreator : Parcelable.Creator<SearchVehicleSubsidy> {
        override fun createFromParcel(parcel: Parcel): SearchVehicleSubsidy {
            // Kotlin evaluates these arguments left to right, which makes the reads follow the
            // write order. Reordering them would assign strings to the wrong fields.
            return SearchVehicleSubsidy(
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(),
                if (parcel.readInt() != 0)
                    SearchVehicleSubsidyServiceContent.CREATOR.createFromParcel(parcel)
                else null
            )
        }

        override fun newArray(size: Int): Array<SearchVehicleSubsidy?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = SearchVehicleSubsidyCreator()
    }
}
