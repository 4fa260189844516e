/*
 * Gson model for one authenticator entry: each field maps a snake_case JSON key and stays null
 * when that key is absent, and @Keep stops code shrinking from removing the class.
 */
package com.skt.tid.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class Authenticators {
    @SerializedName("return_uri")
    @Expose
    var returnUri: String? = null

    @SerializedName("version")
    @Expose
    var version: String? = null

    @SerializedName("icon")
    @Expose
    var icon: String? = null

    @SerializedName("application_type")
    @Expose
    var applicationType: String? = null

    @SerializedName("uri_type")
    @Expose
    var uriType: String? = null

    @SerializedName("service_name")
    @Expose
    var serviceName: String? = null

    @SerializedName("uri")
    @Expose
    var uri: String? = null

    @SerializedName("app_id")
    @Expose
    var appId: String? = null

    @SerializedName("content_provider")
    @Expose
    var contentProvider: String? = null
}
