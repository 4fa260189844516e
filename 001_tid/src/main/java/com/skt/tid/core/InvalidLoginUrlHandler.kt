/*
 * Reacts to a custom tab reporting an unusable login URL. The exception is wrapped and logged
 * through sendErrorLog with the invalid-login-URL error code, and the registered custom tab result
 * interface then receives an APPVIEW_INVALID_LOGIN_URL result. The class is Parcelable but holds
 * no fields, so nothing is written to or read from the parcel.
 */
package com.skt.tid.core

import android.os.Parcel
import android.os.Parcelable
import com.skt.tid.TidAuthLib
import com.skt.tid.exception.TidInvalidUrlException
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.sendErrorLog
import com.skt.tid.view.customtab.CustomTabErrorCallback
import com.skt.tid.view.customtab.TidCustomTabActivity
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebViewResultType

internal class InvalidLoginUrlHandler() : Parcelable, CustomTabErrorCallback {

    override fun onInvalidLoginUrl(context: TidCustomTabActivity, throwable: Exception) {
        val cause = TidInvalidUrlException(throwable)
        val errorResponse = ErrorResponse.Code.ERROR_INVALID_LOGIN_URL.errorResponse

        sendErrorLog(
            context,
            cause,
            null,
            throwable.message.orEmpty(),
            errorResponse?.errorCode ?: "1000"
        )

        // If no custom tab result interface is registered, the ?. call skips the notification.
        TidAuthLib.getInstance(context).callbackDelegate.customTabInterfaceResult
            ?.onResult(WebProcessResult(WebViewResultType.APPVIEW_INVALID_LOGIN_URL))
    }

    constructor(parcel: Parcel) : this() {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InvalidLoginUrlHandler> by InvalidLoginUrlParcelCreator()
}
