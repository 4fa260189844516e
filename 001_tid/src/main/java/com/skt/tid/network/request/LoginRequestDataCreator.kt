/*
 * Parcelable.Creator that rebuilds LoginRequestData through its Parcel constructor and makes
 * null-filled arrays of the requested length.
 */
package com.skt.tid.network.request

import android.os.Parcel
import android.os.Parcelable

class LoginRequestDataCreator : Parcelable.Creator<LoginRequestData> {
    override fun createFromParcel(`in`: Parcel): LoginRequestData {
        return LoginRequestData(`in`)
    }

    override fun newArray(size: Int): Array<LoginRequestData?> {
        return arrayOfNulls(size)
    }
}
