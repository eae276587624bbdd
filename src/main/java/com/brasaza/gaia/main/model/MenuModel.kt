/*
 * Holds one node of a menu tree, including its child nodes, and flattens it into an Android
 * Parcel. writeToParcel and the Parcel constructor share one fixed field order: seven strings,
 * then auth, children, visible and editable. Each nullable non-string field is written as a
 * presence int followed by its value. Children are written by recursing into each child and read
 * back through CREATOR, so a whole subtree travels in one parcel. isButtonType and isMenuType
 * classify the node by matching type against ScopeType keys.
 */
package com.brasaza.gaia.main.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import unnamed.ScopeType

/**
 * id	                String	ID
 * name	                String	路由地址
 * perms	            String	权限标识
 * title	            String	名称
 * type	                String	类型
 * tips	                String	提示描述
 * children	            Object	子级
 * auth	                Boolean	是否有下级权限菜单
 */
@Keep
data class MenuModel(
    var id: String? = null,
    var name: String? = null,
    var perms: String? = null,
    var permType: String? = null,
    var title: String? = null,
    var type: String? = null,
    var tips: String? = null,
    var auth: Boolean? = null,
    var children: ArrayList<MenuModel>? = null,
    var visible: Boolean? = null,
    var editable: Boolean? = null
) :
    Parcelable {
    /**
     * Adding, removing or reordering a property means changing this constructor and writeToParcel
     * together; otherwise every later field is read from the wrong position.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) {
            parcel.readInt() != 0
        } else null,
        if (parcel.readInt() != 0) {
            // Elements are written back to back without per-item markers
            val size = parcel.readInt()
            // The count read above presizes the list, and each createFromParcel call reads exactly
            // one child's fields, including that child's own children.
            ArrayList<MenuModel>(size).apply {
                repeat(size) { add(CREATOR.createFromParcel(parcel)) }
            }
        } else null,
        if (parcel.readInt() != 0) {
            parcel.readInt() != 0
        } else null,
        if (parcel.readInt() != 0) {
            parcel.readInt() != 0
        } else null
    )

    /**
     * flags is not passed on; nested children are always written with 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(perms)
        parcel.writeString(permType)
        parcel.writeString(title)
        parcel.writeString(type)
        parcel.writeString(tips)
        auth.let {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            } else {
                parcel.writeInt(0)
            }
        }
        children.let {
            if (it != null) {
                parcel.writeInt(1)
                // For example, two children with no data produce 1, 2, then for each child seven
                // null strings followed by four 0 flags.
                parcel.writeInt(it.size)
                for (item in it) {
                    item.writeToParcel(parcel, 0)
                }
            } else {
                parcel.writeInt(0)
            }
        }
        visible.let {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            } else {
                parcel.writeInt(0)
            }
        }
        editable.let {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            } else {
                parcel.writeInt(0)
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * 获取枚举类 [ScopeType]
     */
    private fun getMenuType(): ScopeType? {
        // A null type skips the scan and returns null; otherwise the first ScopeType whose
        // getKey() equals type is returned, and a type with no match also returns null.
        type?.let { value ->
            for (scopeType in ScopeType.values()) {
                if (scopeType.getKey() == value) {
                    return scopeType
                }
            }
        }
        return null
    }

    /**
     * 判断是否是 Button 类型
     */
    fun isButtonType(): Boolean {
        // Returns false when type is null or matches no ScopeType key, and the same holds for
        // isMenuType.
        return getMenuType() == ScopeType.BUTTON
    }

    /**
     * 判断是否是 Menu 类型
     */
    fun isMenuType(): Boolean {
        return getMenuType() == ScopeType.MENU
    }

    companion object CREATOR : Parcelable.Creator<MenuModel> {
        override fun createFromParcel(parcel: Parcel): MenuModel {
            return MenuModel(parcel)
        }

        override fun newArray(size: Int): Array<MenuModel?> {
            return arrayOfNulls(size)
        }
    }
}
