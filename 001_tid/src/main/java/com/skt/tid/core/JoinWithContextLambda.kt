/*
 * Builds a sign-up request and opens it in a custom tab. Invoking the object switches to the given
 * coroutine context. It asks AuthRequestHelper for a builder with the JOIN ACR and native-view
 * display, then merges any caller params. It records the endpoint tag and the builder on the
 * exception handler, and turns the builder's map into a /oidc/v20/join URL.
 */
package com.skt.tid.core

import android.content.Context
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.network.AuthRequestHelper
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.utils.Debug
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

internal class JoinWithContextLambda(
	private val coroutineContext: CoroutineContext,
	private val context: Context,
	private val loginService: AuthService,
	private val loginRequestData: LoginRequestData,
	private val params: Map<String, String>?,
	private val exceptionHandler: TidExceptionHandler,
) {
	suspend operator fun invoke() {
		withContext(coroutineContext) {
			val clientId = loginService.authLib.clientId
			val builder = AuthRequestHelper.buildAuthorizeRequest(
				context, clientId, loginRequestData, AuthorizeConstants.ACR.JOIN, AuthorizeConstants.DISPLAY.NATIVEVIEW
			)
			params?.let {
				builder.setParams(it)
			}
			// The handler gets the tag and builder before the tab opens, so both already describe
			// this request when the launch runs.
			exceptionHandler.logTag = "/oidc/v20/join"
			exceptionHandler.requestBuilder = builder
			val url = AuthRequestHelper.buildRequestUrl("/oidc/v20/join", builder.hashMap)
			Debug.d("Join URL : $url")
			loginService.launchCustomTab(context, url)
		}
	}
}
