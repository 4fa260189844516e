/*
 * Builds a LOGIN authorize request for the tidBiz endpoint and opens it in a custom tab. On
 * invocation it switches to the given coroutine context and creates the builder with native-view
 * display and the required service. It then stores the endpoint tag and builder on the exception
 * handler and turns the builder's map into the /oidc/v20/tidBiz URL. Unlike the join flow, no
 * extra caller params are merged.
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

internal class TidBizWithContextLambda(
	private val coroutineContext: CoroutineContext,
	private val context: Context,
	private val loginService: AuthService,
	private val loginRequestData: LoginRequestData,
	private val requiredService: String,
	private val exceptionHandler: TidExceptionHandler,
) {
	suspend operator fun invoke() {
		withContext(coroutineContext) {
			val clientId = loginService.authLib.clientId
			val builder = AuthRequestHelper.buildAuthorizeRequest(
				context, clientId, loginRequestData, AuthorizeConstants.ACR.LOGIN, AuthorizeConstants.DISPLAY.NATIVEVIEW
			)
				.setRequiredService(requiredService)
			exceptionHandler.logTag = "/oidc/v20/tidBiz"
			exceptionHandler.requestBuilder = builder
			val tidBizUrl = AuthRequestHelper.buildRequestUrl("/oidc/v20/tidBiz", builder.hashMap)
			Debug.d("tidBiz URL : $tidBizUrl")
			loginService.launchCustomTab(context, tidBizUrl)
		}
	}
}
