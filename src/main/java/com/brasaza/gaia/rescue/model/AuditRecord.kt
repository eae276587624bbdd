/*
 * Carries one audit record (auditor, submitter, times, statuses, reject type and reason) and moves
 * it through an Android Parcel. Every field is a nullable String, written in declaration order and
 * read back in that same order, so the write list and the read list must change together.
 */
package com.brasaza.gaia.rescue.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

// 审核记录 修改案卷
@Keep
data class AuditRecord(
        val auditor: String? = null,
        val auditTime: String? = null,
        val auditStatus: String? = null,
        val submitter: String?= null,
        val submitTime: String?= null,
        val clueStatus: String?= null,
        var rejectType: String?= null,  // 驳回类型
        val rejectReason: String? = null,  // 驳回原因
) : Parcelable {
    /**
     * writeString accepts null directly, so these fields need no presence flags, unlike the
     * numeric fields in ArriveInfo.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(auditor)
            writeString(auditTime)
            writeString(auditStatus)
            writeString(submitter)
            writeString(submitTime)
            writeString(clueStatus)
            writeString(rejectType)
            writeString(rejectReason)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AuditRecord> {
        override fun createFromParcel(parcel: Parcel): AuditRecord {
            with(parcel) {
                // The eight positional readString calls fill the constructor in order, and
                // rejectType is restored like every other field.
                return AuditRecord(
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                        readString(),
                )
            }
        }

        override fun newArray(size: Int): Array<AuditRecord?> {
            return arrayOfNulls(size)
        }
    }
}
