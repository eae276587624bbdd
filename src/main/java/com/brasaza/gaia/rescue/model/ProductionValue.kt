/*
 * Holds production figures as nullable numbers. writeValue writes them, and the secondary
 * constructor, which CREATOR calls, reads them back with readValue in the same order.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class ProductionValue(
    var collisionTotalProductionValue: Double? = null,
    var backOrgCount: Int? = null,
    var personalProductionValue: Double? = null
) : Parcelable {
    /**
     * readValue returns a boxed value or null, so each cast to a nullable type keeps missing
     * numbers null; the order must match writeToParcel.
     */
    constructor(source: Parcel) : this(
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Double::class.java.classLoader) as Double?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(collisionTotalProductionValue)
        writeValue(backOrgCount)
        writeValue(personalProductionValue)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Parcelable mechanism
         * looks it up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ProductionValue> =
            object : Parcelable.Creator<ProductionValue> {
                override fun createFromParcel(source: Parcel): ProductionValue = ProductionValue(source)
                override fun newArray(size: Int): Array<ProductionValue?> = arrayOfNulls(size)
            }
    }
}
