/*
 * Rebuilds an InvalidLoginUrlHandler from a Parcel through its Parcel constructor, and makes
 * null-filled arrays of the requested size.
 */
package com.skt.tid.core

import android.os.Parcel
import android.os.Parcelable

internal class InvalidLoginUrlParcelCreator : Parcelable.Creator<InvalidLoginUrlHandler> {
    override fun createFromParcel(parcel: Parcel): InvalidLoginUrlHandler {
        return InvalidLoginUrlHandler(parcel)
    }

    override fun newArray(size: Int): Array<InvalidLoginUrlHandler?> {
        return arrayOfNulls(size)
    }
}
