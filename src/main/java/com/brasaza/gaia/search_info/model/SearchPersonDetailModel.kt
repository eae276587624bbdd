/*
 * Holds one customer's detail record and lets Android pass it between components through a Parcel.
 * writeToParcel writes the fields in a fixed order, and SearchPersonDetailModelCreator reads them
 * back in that same order, so the two must change together. Nullable Booleans are stored as a
 * presence int followed by a value int. isRegisterKlcStr turns register into a display label.
 */
package com.brasaza.gaia.search_info.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class SearchPersonDetailModel(
    val customerId: String? = null,
    val customerOrgId: String? = null,
    val name: String? = null,
    val registerPhone: String? = null,
    var contacts: MutableList<String>? = null,
    val source: String? = null,
    val register: Boolean? = null,
    val tagNames: List<String>? = null,
    val firstKlicenLoginTime: String? = null,
    // 当前客户是否可修改姓名，true时可以修改，false时不可修改
    val canEditName: Boolean?= null
) :
    Parcelable {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup needs.
         */
        @JvmField
        val CREATOR = SearchPersonDetailModelCreator()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(customerId)
        parcel.writeString(customerOrgId)
        parcel.writeString(name)
        parcel.writeString(registerPhone)
        parcel.writeStringList(contacts)
        parcel.writeString(source)
        // A null value writes only 0, while a non-null value writes 1 and then 1 for true or 0 for
        // false, so false is written as 1 then 0.
        if (register != null) {
            parcel.writeInt(1);
            parcel.writeInt(if (register) 1 else 0);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeStringList(tagNames)
        parcel.writeString(firstKlicenLoginTime)
        if (canEditName != null) {
            parcel.writeInt(1);
            parcel.writeInt(if (canEditName) 1 else 0);
        } else {
            parcel.writeInt(0);
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    @get:JvmName("getIsRegisterKlcStr")
    val isRegisterKlcStr: String?
        get() = when (register) {
            true -> "已注册"
            false -> "未注册"
            else -> null
        }

    class SearchPersonDetailModelCreator : Parcelable.Creator<SearchPersonDetailModel> {
        override fun createFromParcel(parcel: Parcel): SearchPersonDetailModel {
            // Reads in exactly the order writeToParcel writes, and any mismatch shifts every later
            // field. Each Boolean reads a flag int and reads the value int only when the flag is
            // nonzero.
            return SearchPersonDetailModel(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.createStringArrayList(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<SearchPersonDetailModel?> {
            return arrayOfNulls(size)
        }
    }

}
