/*
 * Turns a token refresh result into JSON and returns it to the page by running
 * tidSDK.closeTask('refreshAccessToken', ...) through authWebView.load.
 */
package com.skt.tid.view.custom

import com.google.gson.GsonBuilder
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.view.WebResult

class TokenResultCallback(private val authWebView: TidAuthWebView) : WebResult {
    override fun onResponse(map: Map<*, *>?, error: ErrorResponse?) {
        val result = HashMap<String, String>().apply {
            if (error == null) {
                put("access_token", (map?.get("access_token") as String?).toString())
            } else {
                put("error", error.errorCode.toString())
                put("error_description", error.errorMessage.toString())
            }
        }
        val json = try {
            // HTML escaping is off so characters like = or & stay literal inside the script; if
            // serialization throws, json is null and the page receives null.
            GsonBuilder().disableHtmlEscaping().create().toJson(result)
        } catch (e: Exception) {
            Debug.d(e.message)
            null
        }

        authWebView.load("javascript:tidSDK.closeTask('refreshAccessToken', $json);")
    }
}
