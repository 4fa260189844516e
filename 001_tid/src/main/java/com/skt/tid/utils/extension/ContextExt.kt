/*
 * Context helpers for the login flow: they build the app-to-app callback URI from the client id
 * and package name, start activities, read the app label, and open a scheme URI. A failure to open
 * the scheme URI is either rethrown or reported as a missing-scheme error.
 */
package com.skt.tid.utils.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.view.AuthFailResult

fun Context.buildRedirectUri(parameter: String): String {
    val scheme = "tid" + TidAuthLib.getInstance(this).clientId
    val host = this.packageName.let {
        if (it == "Com.sktelecom.minit") {
            "c-om.sktelecom.minit"
        } else {
            it.lowercase()
        }
    }.replace("[^a-zA-Z\\d+.]".toRegex(), "-")
    val path = "://tidauth/callback"
    return scheme + "." + host + path + parameter
}

/**
 * Does nothing when the context is not an Activity.
 */
fun Context.startIntentFromActivity(intent: Intent) {
    if (this is Activity) {
        startActivity(intent)
    }
}

fun Context.getAppLabel(): String {
    return applicationInfo.loadLabel(packageManager).toString()
}

fun Context.startSchemeUri(
    schemeUri: String,
    result: AuthFailResult?,
    rethrow: Boolean
) {
    try {
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(schemeUri))
        // Activity가 아닌 Context에서 Intent를 처리하기 위해 해당 Flag 추가
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (e: Exception) {
        // When rethrow is set, the caller handles the launch error; otherwise it is only logged
        // and passed to result if one was given.
        if (rethrow) {
            throw e
        } else {
            Debug.e("OIDC_TID", "Start Scheme Exception : ${e.message}")
            result?.onFailure(ErrorResponse.Code.NOT_FOUND_SCHEME.errorResponse)
        }
    }
}
