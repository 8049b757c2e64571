/*
 * Parcelable so the item can travel between screens in an Intent. writeToParcel and CREATOR must
 * keep the same field order.
 */
package com.velvoza.mobile.ux

import android.os.Parcel
import android.os.Parcelable

/**
 * A view handed to CanvasSpinnerActivity: its name (id), the view's own id (subtitle) and the
 * count of its cameras (sortOrder), in the order CameraGridFragment takes them.
 */
class ViewDataItem(val id: String, val description: String?, val subtitle: String, val sortOrder: Int) : Parcelable {

    /** An item of a view carries the view's id. */
    fun isView(): Boolean = subtitle.isNotEmpty()

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The order id, description, subtitle, sortOrder must match createFromParcel exactly, or
        // the fields are read back shifted.
        out.writeString(id)
        out.writeString(description)
        out.writeString(subtitle)
        out.writeInt(sortOrder)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ViewDataItem> = object : Parcelable.Creator<ViewDataItem> {
            // id and subtitle are written from non-null properties, so the !! only fails on a
            // parcel not produced by writeToParcel. description may come back null.
            override fun createFromParcel(parcel: Parcel): ViewDataItem =
                ViewDataItem(parcel.readString()!!, parcel.readString(), parcel.readString()!!, parcel.readInt())

            override fun newArray(size: Int): Array<ViewDataItem?> = arrayOfNulls(size)
        }
    }
}
