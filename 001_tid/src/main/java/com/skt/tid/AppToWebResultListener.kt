/*
 * Handles the reply to an app-to-web request. A reply without error that carries a location starts
 * web authentication through the core delegate, using that location and the login URL. An error
 * reply is logged and passed, together with the web result, to the core delegate's error handling.
 */
package com.skt.tid

import android.content.Context
import com.skt.tid.constants.LoginType
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.view.ResourceResult
import com.skt.tid.view.WebResult

/**
 * AppToWebResultListener는 AppToWeb 인증 요청 시, 결과를 수신하고 처리하는 커스텀 콜백 클래스입니다.
 *
 * AppToWeb 인증이 성공하여 `location` 값을 반환받으면, 인증을 성공으로 간주하고
 * Web View를 표시하는 로직을 포함하고 있습니다.
 *
 * [com.skt.tid.network.response.ErrorResponse]가 반환된 경우 에러 처리 위임
 */
class AppToWebResultListener(private val authLib: TidAuthLib, private val webResult:WebResult, private val context: Context,
                             private val loginUrl: String) : ResourceResult {
    override fun onResponse(data: Map<String, Any?>?, error: ErrorResponse?) {
        if (error == null) {
            SdkMonitor.d("success : $data")
            // The location is passed on through toString, so any non-null value type is accepted;
            // with null data or no location key nothing further runs.
            data?.get("location")?.let{
                // The web result callback is registered under APP_TO_WEB before the auth flow
                // starts, so it is already in place when that flow reports back.
                authLib.callbackDelegate.setPresentWebViewResultCallback(LoginType.APP_TO_WEB, webResult)
                authLib.coreDelegate.startAppToWebAuth(context, it.toString(), loginUrl)
            }

        } else {
            SdkMonitor.d("Error Code : ${error.errorCode}\n" + "Error Message : ${error.errorMessage}".trimMargin())
            authLib.coreDelegate.handleError(error,webResult)
        }
    }

}
