/*
 * Carries six optional counts between Android components by flattening them into a Parcel and
 * rebuilding them from it. writeToParcel writes each count in declaration order, and ParcelCreator
 * reads them back in that same order. Both sides must change together whenever a field is added,
 * removed or reordered. A null count comes back as null rather than zero.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class RescueClueStatData(
        var allCount: Int? = null,
        var pendingCount: Int? = null,
        var followingCount: Int? = null,
        var arriveCount: Int? = null,
        var finishedCount: Int? = null,
        var notArriveCount: Int? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each field becomes a presence flag, followed by its value only when present. For example,
     * allCount = 5 and pendingCount = null write 1, 5, 0, so a null field takes one int and a
     * present count takes two.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (allCount != null) {
            dest.writeInt(1)
            dest.writeInt(allCount!!)
        } else {
            dest.writeInt(0)
        }
        if (pendingCount != null) {
            dest.writeInt(1)
            dest.writeInt(pendingCount!!)
        } else {
            dest.writeInt(0)
        }
        if (followingCount != null) {
            dest.writeInt(1)
            dest.writeInt(followingCount!!)
        } else {
            dest.writeInt(0)
        }
        if (arriveCount != null) {
            dest.writeInt(1)
            dest.writeInt(arriveCount!!)
        } else {
            dest.writeInt(0)
        }
        if (finishedCount != null) {
            dest.writeInt(1)
            dest.writeInt(finishedCount!!)
        } else {
            dest.writeInt(0)
        }
        if (notArriveCount != null) {
            dest.writeInt(1)
            dest.writeInt(notArriveCount!!)
        } else {
            dest.writeInt(0)
        }
    }

    class ParcelCreator : Parcelable.Creator<RescueClueStatData> {
        override fun newArray(size: Int): Array<out RescueClueStatData?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): RescueClueStatData {
            // Each argument reads a flag and, only when it is nonzero, reads the next int. This
            // consumes exactly what writeToParcel produced for that field, so the argument order
            // must match the field order.
            return RescueClueStatData(
                    if (source.readInt() != 0) source.readInt() else null,
                    if (source.readInt() != 0) source.readInt() else null,
                    if (source.readInt() != 0) source.readInt() else null,
                    if (source.readInt() != 0) source.readInt() else null,
                    if (source.readInt() != 0) source.readInt() else null,
                    if (source.readInt() != 0) source.readInt() else null)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }
}
