/*
 * Handles a failed custom tab launch by logging it and telling the registered custom tab callback
 * that the login URL is invalid. The handler holds no state. Writing it to a Parcel writes
 * nothing, and reading it back builds a fresh instance, so any copy passed along behaves the same.
 * The log's error code comes from ERROR_INVALID_LOGIN_URL, falling back to "1000" when that code
 * has no response. No result is delivered when no custom tab callback is registered.
 */
package com.skt.tid.core

import android.os.Parcel
import android.os.Parcelable
import com.skt.tid.TidAuthLib
import com.skt.tid.exception.TidInvalidUrlException
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.sendErrorLog
import com.skt.tid.view.customtab.CustomTabExtras
import com.skt.tid.view.customtab.TidCustomTabActivity
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebViewResultType

class CustomTabErrorHandler() : Parcelable, CustomTabExtras {
    constructor(parcel: Parcel) : this() {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomTabErrorHandler> {
        override fun createFromParcel(parcel: Parcel): CustomTabErrorHandler {
            return CustomTabErrorHandler(parcel)
        }

        override fun newArray(size: Int): Array<CustomTabErrorHandler?> {
            return arrayOfNulls(size)
        }
    }

    override fun onCustomTabError(context: TidCustomTabActivity, throwable: Exception) {
        val authService = with(TidAuthLib.getInstance()) { coreDelegate }

        val exception = TidInvalidUrlException(
            throwable
        )
        context.sendErrorLog(
            exception,
            null,
            throwable.message ?: "",
            ErrorResponse.Code.ERROR_INVALID_LOGIN_URL.getErrorResponse()?.errorCode
                ?: "1000"
        )

        val customTabCallback =
            with(TidAuthLib.getInstance()) { callbackDelegate }.customTabInterfaceResult

        if (customTabCallback != null) {

            customTabCallback.onResult(WebProcessResult(WebViewResultType.APPVIEW_INVALID_LOGIN_URL))

        }
    }
}
