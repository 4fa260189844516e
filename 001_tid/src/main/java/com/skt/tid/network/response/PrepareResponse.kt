/*
 * Gson fills authenticators from the "authenticators" key, and the field stays null when that key
 * is absent.
 */
package com.skt.tid.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 채널 메타데이터(prepare list) 응답.
 */
@Keep
class PrepareResponse {
    @SerializedName("authenticators")
    @Expose
    var authenticators: List<Authenticators>? = null
}
