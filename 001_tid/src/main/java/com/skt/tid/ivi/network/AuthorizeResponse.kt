/*
 * Gson-mapped authorize response holding the error fields, the display mode and a location, each
 * nullable and left null when its JSON key is absent.
 */
package com.skt.tid.ivi.network

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class AuthorizeResponse {
    // 에러인 경우 여기에 정보가 담겨옴.
    @SerializedName("error")
    @Expose
    var errorCode: String? = null

    @SerializedName("error_description")
    @Expose
    var errorMessage: String? = null

    @SerializedName("display")
    @Expose
    var display: String? = null

    @SerializedName("location")
    @Expose
    var location: String? = null
}
