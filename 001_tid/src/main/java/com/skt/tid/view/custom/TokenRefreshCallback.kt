/*
 * Turns an access-token check result into JSON and returns it to page script as the
 * closeTask('refreshAccessToken', ...) argument.
 */
package com.skt.tid.view.custom

import com.google.gson.GsonBuilder
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.view.WebResult

class TokenRefreshCallback(private val webView: TidAuthWebView) : WebResult {
    override fun onResponse(map: Map<String, String>?, response: ErrorResponse?) {
        val resultMap = hashMapOf<String, String>()

        if (response == null)
            // Success sends only access_token; a missing token becomes the string "null".
            resultMap.put("access_token", map?.get("access_token").toString())
        else {
            resultMap.put("error", response.errorCode.toString())
            resultMap.put("error_description", response.errorMessage.toString())
        }

        // Serialization failure leaves result null, so script receives literal null.
        val result = try {
            GsonBuilder().disableHtmlEscaping().create().toJson(resultMap)
        } catch (e: Throwable) {
            SdkMonitor.d(e.message); null
        }
        webView.load("javascript:tidSDK.closeTask('refreshAccessToken', $result);")

    }
}
