/*
 * A title and message pair that can travel in a Parcel.
 */
package com.syvonix.lib.applet.model

import android.os.Parcel
import android.os.Parcelable

internal data class Error(val title: String, val message: String) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes title then message; createFromParcel reads them back in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Error> = object : Parcelable.Creator<Error> {
            override fun createFromParcel(source: Parcel): Error {
                // Reads title then message to match writeToParcel; a null string read from the
                // parcel throws at the !! checks.
                return Error(source.readString()!!, source.readString()!!)
            }

            override fun newArray(size: Int): Array<Error?> {
                return arrayOfNulls(size)
            }
        }
    }
}
