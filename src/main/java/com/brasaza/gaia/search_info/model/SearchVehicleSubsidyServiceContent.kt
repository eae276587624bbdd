/*
 * Holds three optional lists of RemainSubsidyKeyValue that give a subsidy's remaining days, single
 * maximum amounts and remaining counts, and parcels them. Each list is written as a presence
 * marker, then its size, then each element through writeParcelable. The creator mirrors this
 * layout for the three lists in the same order. Any change to one side therefore needs the same
 * change on the other.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class SearchVehicleSubsidyServiceContent(
    //剩余可使用天数
    val remainSubsidyDays: List<RemainSubsidyKeyValue>? = null,
    //当天单笔最高补贴金额
    val singleMaxAmount: List<RemainSubsidyKeyValue>? = null,
    //剩余可使用次数
    val remainSubsidyCount: List<RemainSubsidyKeyValue>? = null
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (remainSubsidyDays != null) {
            parcel.writeInt(1)
            parcel.writeInt(remainSubsidyDays.size)
            // writeParcelable stores each element's class name before its data, which is why the
            // reader needs a class loader.
            remainSubsidyDays.forEach { parcel.writeParcelable(it, 0) }
        } else {
            parcel.writeInt(0)
        }

        if (singleMaxAmount != null) {
            parcel.writeInt(1)
            parcel.writeInt(singleMaxAmount.size)
            singleMaxAmount.forEach { parcel.writeParcelable(it, 0) }
        } else {
            parcel.writeInt(0)
        }

        if (remainSubsidyCount != null) {
            parcel.writeInt(1)
            parcel.writeInt(remainSubsidyCount.size)
            remainSubsidyCount.forEach { parcel.writeParcelable(it, 0) }
        } else {
            parcel.writeInt(0)
        }
    }

    class ServiceContentCreator : Parcelable.Creator<SearchVehicleSubsidyServiceContent> {
        override fun createFromParcel(parcel: Parcel): SearchVehicleSubsidyServiceContent {
            // A marker of 0 yields null. Otherwise the size follows, and that many elements are
            // read. For example, 1, 2, element, element gives a list of two.
            val remainSubsidyDays = if (parcel.readInt() != 0) {
                val length = parcel.readInt()
                ArrayList<RemainSubsidyKeyValue>(length).apply {
                    repeat(length) {
                        // The class loader of RemainSubsidyKeyValue resolves the stored class
                        // name. The cast turns readParcelable's nullable result into a list
                        // element.
                        add(parcel.readParcelable<RemainSubsidyKeyValue>(RemainSubsidyKeyValue::class.java.classLoader) as RemainSubsidyKeyValue)
                    }
                }
            } else {
                null
            }

            // Same layout as the first list, read second because singleMaxAmount was written
            // second.
            val singleMaxAmount = if (parcel.readInt() != 0) {
                val length = parcel.readInt()
                ArrayList<RemainSubsidyKeyValue>(length).apply {
                    repeat(length) {
                        add(parcel.readParcelable<RemainSubsidyKeyValue>(RemainSubsidyKeyValue::class.java.classLoader) as RemainSubsidyKeyValue)
                    }
                }
            } else {
                null
            }

            // The third list is read last, matching the write order.
            val remainSubsidyCount = if (parcel.readInt() != 0) {
                val length = parcel.readInt()
                ArrayList<RemainSubsidyKeyValue>(length).apply {
                    repeat(length) {
                        add(parcel.readParcelable<RemainSubsidyKeyValue>(RemainSubsidyKeyValue::class.java.classLoader) as RemainSubsidyKeyValue)
                    }
                }
            } else {
                null
            }

            return SearchVehicleSubsidyServiceContent(
                remainSubsidyDays,
                singleMaxAmount,
                remainSubsidyCount
            )
        }

        /**
         * Parcelable arrays are created filled with nulls, and the framework fills them
         * afterwards.
         */
        override fun newArray(size: Int): Array<SearchVehicleSubsidyServiceContent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ServiceContentCreator()
    }
}
