/*
 * Carries a numeric id, a name and a phone number across Parcels; the Parcel constructor reads the
 * fields in the order writeToParcel writes them.
 */
package com.ralvelix.smartcard.data

import android.os.Parcel
import android.os.Parcelable

/** A dealer (after-sale contact) the user can bind. */
class AdminUser() : Parcelable {
    var id = 0
    var name = ""
    var phone = ""

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        // A null string from the Parcel becomes "", so name and phone are never null.
        name = parcel.readString() ?: ""
        phone = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(phone)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AdminUser> {
        override fun createFromParcel(parcel: Parcel) = AdminUser(parcel)

        override fun newArray(size: Int): Array<AdminUser?> = arrayOfNulls(size)
    }
}
