/*
 * Starts login with the chosen display mode and sends the user either to the provider app or to a
 * custom tab. Invoking switches to the given coroutine context, builds a LOGIN authorize request
 * and copies caller params into it, renaming a QR login code on the way. The endpoint is
 * /oidc/v20/qr/read when a non-empty QR code was passed, otherwise /oidc/v20/authorize.
 */
package com.skt.tid.core

import android.content.Context
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.network.AuthRequestHelper
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.Debug
import com.skt.tid.utils.extension.isNotNullOrEmpty
import com.skt.tid.utils.extension.startSchemeUri
import com.skt.tid.view.AuthFailResult
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

internal class LoginWithContextLambda(
	private val coroutineContext: CoroutineContext,
	private val context: Context,
	private val loginService: AuthService,
	private val loginRequestData: LoginRequestData,
	private val display: AuthorizeConstants.DISPLAY,
	private val params: Map<String, String>?,
	private val exceptionHandler: TidExceptionHandler,
	private val appToApp: Boolean,
	private val authFailResult: AuthFailResult,
) {
	suspend operator fun invoke() {
		withContext(coroutineContext) {
			val clientId = loginService.authLib.clientId
			// This is checked before the params are rewritten, because the key is removed from the
			// copy below.
			val isQRLogin = params?.get("qr_login_code").isNotNullOrEmpty()
			val builder = AuthRequestHelper.buildAuthorizeRequest(
				context, clientId, loginRequestData, AuthorizeConstants.ACR.LOGIN, display
			)
			params?.let { _params ->
				val updatedParams: MutableMap<String, String> = _params.toMutableMap()
				// Renames the key, so {"qr_login_code": "abc"} becomes {"user_code": "abc"} and
				// other entries pass through unchanged. Only a mutable copy is edited, so the
				// caller's map stays as it was.
				updatedParams.remove("qr_login_code")?.also {
					updatedParams["user_code"] = it
				}
				builder.setParams(updatedParams.toMap())
			}

			exceptionHandler.logTag = "/oidc/v20/authorize"
			exceptionHandler.requestBuilder = builder

			val end = if (isQRLogin) "/oidc/v20/qr/read" else "/oidc/v20/authorize"
			val loginUrl = AuthRequestHelper.buildRequestUrl(end, builder.hashMap)
			Debug.d("Login URL : $loginUrl")

			if (appToApp) {
				//최초 시도에서 실패하면 app2app 무시하고 일반 로그인으로
				if (runCatching {
						// Only "authorize?" is swapped for "provider?", so a QR read URL is nested
						// unchanged. Any exception thrown here is caught by runCatching and leads
						// to the custom tab below.
						context.startSchemeUri(
							"tid.provider://tidauth.aos/app2app?url=${loginUrl.replace("authorize?", "provider?")}",
							authFailResult,
							true
						)
					}.isSuccess) {
					// Returning here skips the custom tab once the app-to-app hand-off has started
					// without throwing.
					loginService.resetState()
					return@withContext
				}
			}
			loginService.launchCustomTab(context, loginUrl)
		}
	}
}
