/*
 * Moves one collision record between Android components as a Parcelable. writeToParcel writes the
 * fields in constructor order, and CREATOR.createFromParcel reads them back by position in that
 * same order. The two sides must therefore change together: adding, removing or reordering a
 * property on one side only shifts every later read. Strings and the photo list carry their own
 * null markers, while nullable numbers and booleans get an explicit int flag before the value.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class CollisionDetail(
    val occurTime: String? = null,
    val injured: Boolean? = null,
    val eventType: String? = null,
    val messageType: Int? = null,
    val collisionAddress: String? = null,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val roadType: String? = null,
    val collisionLevel: String? = null,
    val damageLevel: String? = null,
    val callBackWill: String? = null,
    val distance: Double? = null,
    val phoneStatus: String? = null,
    val accidentStatus: String? = null,
    val activeAlarm: Boolean? = null,
    val accidentPhotos: List<String>? = null,
    val equityType: String? = null,
    val declareSource: String? = null,
    val accidentVideoUrl: String? = null,
    val audioFileUrl: String? = null,
) : Parcelable {

    // Nullable primitives are written as a presence flag (1/0) followed by the value when present.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order of these writes is the wire format, and it matches the positional constructor
        // arguments in createFromParcel one for one.
        parcel.writeString(occurTime)
        if (injured != null) {
            parcel.writeInt(1)
            // Booleans are stored as ints: true writes 1 then 1, false writes 1 then 0, and null
            // writes a single 0.
            parcel.writeInt(if (injured) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(eventType)
        if (messageType != null) {
            parcel.writeInt(1)
            parcel.writeInt(messageType)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(collisionAddress)
        if (longitude != null) {
            parcel.writeInt(1)
            // Coordinates and distance use writeDouble, so the matching slot on the reading side
            // must use readDouble, or every later field is read from the wrong offset.
            parcel.writeDouble(longitude)
        } else {
            parcel.writeInt(0)
        }
        if (latitude != null) {
            parcel.writeInt(1)
            parcel.writeDouble(latitude)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(roadType)
        parcel.writeString(collisionLevel)
        parcel.writeString(damageLevel)
        parcel.writeString(callBackWill)
        if (distance != null) {
            parcel.writeInt(1)
            parcel.writeDouble(distance)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(phoneStatus)
        parcel.writeString(accidentStatus)
        if (activeAlarm != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (activeAlarm) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        // writeStringList can also record a null list, and createStringArrayList gives it back as
        // null or as an ArrayList.
        parcel.writeStringList(accidentPhotos)
        parcel.writeString(equityType)
        parcel.writeString(declareSource)
        parcel.writeString(accidentVideoUrl)
        parcel.writeString(audioFileUrl)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR produces the static CREATOR field that the framework looks up
     * when it unparcels this type.
     */
    companion object CREATOR : Parcelable.Creator<CollisionDetail> {
        override fun createFromParcel(parcel: Parcel): CollisionDetail {
            return CollisionDetail(
                parcel.readString(),
                parcel.readInt().let { if (it != 0) parcel.readInt() != 0 else null },
                parcel.readString(),
                parcel.readInt().let { if (it != 0) parcel.readInt() else null },
                parcel.readString(),
                parcel.readInt().let { if (it != 0) parcel.readDouble() else null },
                parcel.readInt().let { if (it != 0) parcel.readDouble() else null },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().let { if (it != 0) parcel.readDouble() else null },
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().let { if (it != 0) parcel.readInt() != 0 else null },
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Returns an array of nulls for the framework to fill when it unparcels arrays of this
         * type.
         */
        override fun newArray(size: Int): Array<CollisionDetail?> {
            return arrayOfNulls(size)
        }
    }
}
