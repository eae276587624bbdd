/*
 * Holds the result of adding a clue: a new clue id and an optional list of earlier
 * RescueInputResult records. Gson can read it from JSON, and it can be passed between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle the same
 * fields in the same order. The list is nested by calling each item's own parcel methods.
 */
package com.brasaza.gaia.rescue_input.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

//返回类
@Keep
data class RescueInputAddResult(
    @SerializedName("newclueId")val newClueId: String? = null,
    val oldClues: List<RescueInputResult>? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(newClueId)
        // A null list is written as a single 0; otherwise the code writes 1, the size, then each
        // item. Two clues give 1, 2 and two item records.
        if (oldClues != null) {
            parcel.writeInt(1)
            parcel.writeInt(oldClues.size)
            for (i in oldClues) {
                i.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<RescueInputAddResult> {

        override fun createFromParcel(parcel: Parcel): RescueInputAddResult {
            val newClueId = parcel.readString()
            val oldClues =
                if (parcel.readInt() != 0) {
                    // Reads exactly the count that was written, building each item with
                    // RescueInputResult's creator.
                    val count = parcel.readInt()
                    ArrayList<RescueInputResult>(count).apply {
                        var countReq = count
                        while (countReq != 0) {
                            add(RescueInputResult.CREATOR.createFromParcel(parcel))
                            countReq--
                        }
                    }
                } else {
                    null
                }
            return RescueInputAddResult(newClueId,oldClues)
        }

        override fun newArray(size: Int): Array<RescueInputAddResult?> {
            return arrayOfNulls(size)
        }
    }
}
