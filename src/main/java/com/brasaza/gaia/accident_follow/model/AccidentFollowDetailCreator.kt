/*
 * Rebuilds an AccidentFollowDetailModel from a Parcel by reading values in the same order that
 * AccidentFollowDetailModel.writeToParcel writes them: seven strings, then an int flag that says
 * whether the clue list follows.
 */
package com.brasaza.gaia.accident_follow.model

import android.os.Parcel
import android.os.Parcelable

class AccidentFollowDetailCreator : Parcelable.Creator<AccidentFollowDetailModel> {
    override fun createFromParcel(parcel: Parcel): AccidentFollowDetailModel
            = AccidentFollowDetailModel(parcel.readString(),
                                parcel.readString(),
                                parcel.readString(),
                                parcel.readString(),
                                parcel.readString(),
                                parcel.readString(),
                                parcel.readString(),
                                if (parcel.readInt() != 0) {
                                    // A nonzero flag means a count comes next and then that many
                                    // entries, each read through AccidentRescueInfoModel.CREATOR;
                                    // a zero flag gives null, so a null list is not turned into an
                                    // empty one.
                                    val size = parcel.readInt()
                                    val list = ArrayList<AccidentRescueInfoModel>(size)
                                    repeat((0 until size).count()) { list.add(AccidentRescueInfoModel.CREATOR.createFromParcel(parcel)) }
                                    list
                                } else null)

    override fun newArray(size: Int): Array<out AccidentFollowDetailModel?>
            = arrayOfNulls(size)
}
