/*
 * Parcelable so that a brand can travel as the "model" extra between list screens. The parcel
 * constructor reads the eight fields in exactly the order writeToParcel writes them, and a null
 * string read back becomes empty.
 */
package com.ralvelix.smartcard.ui.remote.entity

import android.os.Parcel
import android.os.Parcelable

/** A car brand or model of the remote lists. */
class CarBrandEntity() : Parcelable {
    var id = ""
    var dName = ""
    var dNameEn = ""
    var dType = 0
    var dFlag = 0
    var dParentId = ""
    var dUpdateTime = ""
    var dBrandImg = ""

    /**
     * Gives Java-style callers the name through a getdName spelling as well as through the
     * property getter.
     */
    fun getdName(): String = dName

    constructor(parcel: Parcel) : this() {
        id = parcel.readString() ?: ""
        dName = parcel.readString() ?: ""
        dNameEn = parcel.readString() ?: ""
        dType = parcel.readInt()
        dFlag = parcel.readInt()
        dParentId = parcel.readString() ?: ""
        dUpdateTime = parcel.readString() ?: ""
        dBrandImg = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(dName)
        parcel.writeString(dNameEn)
        parcel.writeInt(dType)
        parcel.writeInt(dFlag)
        parcel.writeString(dParentId)
        parcel.writeString(dUpdateTime)
        parcel.writeString(dBrandImg)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so that Android finds the static CREATOR field that Parcelable needs to
     * rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<CarBrandEntity> {
        override fun createFromParcel(parcel: Parcel) = CarBrandEntity(parcel)

        override fun newArray(size: Int): Array<CarBrandEntity?> = arrayOfNulls(size)
    }
}
