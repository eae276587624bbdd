/*
 * Rebuilds an AccidentFollowUpdateCheckModel from a Parcel in the order its writeToParcel uses.
 * Each nullable Int or Boolean has a presence flag before it: zero means null; otherwise the next
 * int is the value, and for repair any nonzero int means true.
 */
package com.brasaza.gaia.accident_follow.model

import android.os.Parcel
import android.os.Parcelable

class AccidentFollowUpdateCheckCreator : Parcelable.Creator<AccidentFollowUpdateCheckModel> {
    override fun createFromParcel(parcel: Parcel): AccidentFollowUpdateCheckModel
            = AccidentFollowUpdateCheckModel(if (parcel.readInt() != 0) parcel.readInt() else null,
                                             if (parcel.readInt() != 0) parcel.readInt() else null,
                                             parcel.readString(),
                                             if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                                             parcel.readString(),
                                             parcel.readString())

    override fun newArray(size: Int): Array<out AccidentFollowUpdateCheckModel?>
            = arrayOfNulls(size)
}
