/*
 * Holds one course as plain string fields and lets it be passed between screens through a Parcel,
 * writing eight fields and reading them back in the same order.
 */
package com.ralvelix.smartcard.ui.course.entity

import android.os.Parcel
import android.os.Parcelable

class CourseNew() : Parcelable {
    var contenStr: String = ""
    var tileStr: String = ""
    var from: String = ""
    var type: String = ""
    var lang: String = ""
    var cover: String = ""
    var flagVar: String = ""
    var introduction: String = ""
    var times: String = ""

    /**
     * The reads must follow writeToParcel's order exactly, including introduction before flagVar;
     * times is never written, so a rebuilt copy keeps its initial value.
     */
    constructor(parcel: Parcel) : this() {
        contenStr=parcel.readString().toString()
        tileStr=parcel.readString().toString()
        from=parcel.readString().toString()
        type=parcel.readString().toString()
        lang=parcel.readString().toString()
        cover=parcel.readString().toString()
        introduction=parcel.readString().toString()
        flagVar=parcel.readString().toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(contenStr)
        parcel.writeString(tileStr)
        parcel.writeString(from)
        parcel.writeString(type)
        parcel.writeString(lang)
        parcel.writeString(cover)
        parcel.writeString(introduction)
        parcel.writeString(flagVar)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion must be named CREATOR so Android can find it when it rebuilds the object from
     * an Intent extra.
     */
    companion object CREATOR : Parcelable.Creator<CourseNew> {
        override fun createFromParcel(parcel: Parcel): CourseNew {
            return CourseNew(parcel)
        }

        override fun newArray(size: Int): Array<CourseNew?> {
            return arrayOfNulls(size)
        }
    }

}
