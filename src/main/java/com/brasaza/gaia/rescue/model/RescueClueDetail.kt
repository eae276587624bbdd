/*
 * Bundles the parts of a rescue clue's detail, each of which may be null, and flattens them into
 * an Android Parcel. writeToParcel writes the seven parts in a fixed order, each behind an int
 * presence flag. ClueDetailCreator reads them back in that same order and hands each part to its
 * own CREATOR. Any change to the order or framing must be made on both sides.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class RescueClueDetail(
        val vehicleInfo: RescueVehicleInfo? = null,
        val collisionDetail: CollisionDetail? = null,
        val arriveInfo: ArriveInfo? = null,
        val followRecord: MutableList<FollowRecord>? = null,
        val auditRecord: MutableList<AuditRecord>? = null,
        val clueStatusInfo: ClueStatusInfo? = null,
        val insurancePushInfo: InsurancePushInfo? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each part is written as flag 1 followed by its contents, or as a lone 0 when null; the
     * reader treats any nonzero flag as present.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (vehicleInfo != null) {
            parcel.writeInt(1)
            vehicleInfo.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (collisionDetail != null) {
            parcel.writeInt(1)
            collisionDetail.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (arriveInfo != null) {
            parcel.writeInt(1)
            arriveInfo.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // Lists put a size after the flag and then each record, so two records give 1, 2, record,
        // record. An empty list writes 1, 0 and reads back as an empty list, not null.
        if (followRecord != null) {
            parcel.writeInt(1)
            parcel.writeInt(followRecord.size)
            for (record in followRecord) {
                record.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (auditRecord != null) {
            parcel.writeInt(1)
            parcel.writeInt(auditRecord.size)
            for (record in auditRecord) {
                record.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (clueStatusInfo != null) {
            parcel.writeInt(1)
            clueStatusInfo.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (insurancePushInfo != null) {
            parcel.writeInt(1)
            insurancePushInfo.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ClueDetailCreator()
    }

    class ClueDetailCreator : Parcelable.Creator<RescueClueDetail> {
        /**
         * Each let block consumes the next flag and, if it is set, the part that follows. The
         * block order must match writeToParcel exactly, or every later field is misread.
         */
        override fun createFromParcel(source: Parcel): RescueClueDetail {
            return RescueClueDetail(
                    source.let {
                        if (it.readInt() != 0) {
                            RescueVehicleInfo.CREATOR.createFromParcel(it)
                        } else {
                            null
                        }
                    },
                    source.let {
                        if (it.readInt() != 0)
                            CollisionDetail.CREATOR.createFromParcel(it)
                        else null
                    },
                    source.let {
                        if (it.readInt() != 0)
                            ArriveInfo.CREATOR.createFromParcel(it)
                        else null
                    },
                    source.let {
                        // A zero flag makes the labeled return give null for this argument only,
                        // and no size is read.
                        if (it.readInt() == 0) return@let null
                        val size = it.readInt()
                        val records = ArrayList<FollowRecord>(size)
                        // Counts down from size and reads one record per pass; with size 3 the
                        // loop runs three times and stops at 0.
                        var item = size
                        while (item != 0) {
                            records.add(FollowRecord.CREATOR.createFromParcel(it))
                            item--
                        }
                        records
                    },
                    source.let {
                        // Uses the same framing as the follow records: a flag, a size, then that
                        // many AuditRecord entries.
                        if (it.readInt() == 0) return@let null
                        val size = it.readInt()
                        val records = ArrayList<AuditRecord>(size)
                        var item = size
                        while (item != 0) {
                            records.add(AuditRecord.CREATOR.createFromParcel(it))
                            item--
                        }
                        records
                    },
                    source.let {
                        if (it.readInt() == 0) {
                            return@let null
                        }
                        ClueStatusInfo.CREATOR.createFromParcel(it)
                    },
                source.let {
                    if (it.readInt() == 0) {
                        return@let null
                    }
                    InsurancePushInfo.CREATOR.createFromParcel(it)
                }
            )
        }

        override fun newArray(size: Int): Array<RescueClueDetail?> = arrayOfNulls(size)

    }
}
