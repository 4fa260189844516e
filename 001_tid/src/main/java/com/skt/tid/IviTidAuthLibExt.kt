/*
 * Implements TidAuthLibExt for the IVI SDK through authLib.iviExtension, a LoginFlowHelper. Login
 * checks the context, IVI availability, preconditions and the redirect URI, then starts an
 * app-to-app login on the IO dispatcher. Logout and the confirm page return false without doing
 * anything unless TidAuthLib._isIviSdk is set; otherwise logout expires the token and records
 * LOGOUT, and the confirm page installs a result listener before loading the web view.
 */
package com.skt.tid

import android.app.Activity
import android.net.Uri
import com.skt.tid.constants.LoginType
import com.skt.tid.ivi.AppToAppLoginCallback
import com.skt.tid.ivi.IdLoginFallbackResult
import com.skt.tid.ivi.LoginFlowHelper
import com.skt.tid.ivi.PrepareListAction
import com.skt.tid.ivi.WebProcessResultListener
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.requestWebLoad
import com.skt.tid.utils.extension.urlDecode
import com.skt.tid.view.ILoginResult
import kotlinx.coroutines.Dispatchers

internal class IviTidAuthLibExt(private val authLib: TidAuthLib): TidAuthLibExt {
    override fun login(activity: Activity, loginRequestData: LoginRequestData, callBack: ILoginResult) {

        with(authLib.iviExtension) {
            // A null context ends login here; this method makes no call on callBack in that case.
            val context = authLib.getContext(callBack) ?: return
            if (!authLib.isIviApiAvailable(callBack) || !authLib.checkPreCondition(context, callBack, false)) return

            val redirectUri = loginRequestData.redirectUri
            // A redirect URI that changes when decoded is already encoded and is rejected
            val isInvalidRedirectUri = runCatching { redirectUri.urlDecode() != redirectUri }.getOrDefault(false)

            if (isInvalidRedirectUri) {
                callBack.onFailure(ErrorResponse.Code.ERROR_INVALID_REDIRECT_URI.errorResponse)
            } else {
                // The objects are built inner to outer: the receiver wraps the fallback result,
                // and the prepare action wraps the receiver, with all of them sharing this
                // LoginFlowHelper, activity and loginRequestData.
                val postReceiveAction = IdLoginFallbackResult(callBack, this, activity, loginRequestData)
                val receiver = AppToAppLoginCallback(this, activity, postReceiveAction, loginRequestData)
                val prepareListAction = PrepareListAction(this, activity, receiver, loginRequestData)
                launchWithErrorHandler( activity, Dispatchers.IO, "requestAppToAppLoginScheme", receiver, prepareListAction)
            }
        }

    }

    /**
     * Returns true once the expiry request is made and the local state is set to LOGOUT, whatever
     * that request yields.
     */
    override fun logout(accessToken: String): Boolean = with( authLib.iviExtension ) {
        if ( !TidAuthLib._isIviSdk ) return false

        AuthRepository().requestExpiredAccessToken(authLib.clientId, accessToken )
        PreferenceUtil.getInstance().setLoginState(LoginType.LOGOUT)
        return true
    }


    override fun requestLoginConfirmPage(activity: Activity, scheme: String, url: String?): Boolean = with( authLib.iviExtension ) {
        if ( !TidAuthLib._isIviSdk ) return false

        // A missing error_uri query parameter is handed to the listener as an empty string.
        val uri = Uri.parse(scheme)
        val errorUri = uri.getQueryParameter("error_uri")
        authLib.callbackDelegate.run {
            clearCallbacks()
            // this@with is the LoginFlowHelper from the outer with, since this inside run is the
            // callback delegate.
            webViewInterfaceResult = WebProcessResultListener(this@with, activity, errorUri.orEmpty())
        }
        // The Boolean result is whatever requestWebLoad returns; a null url is treated as empty
        // before the test parameter is removed.
        return requestWebLoad(activity, LoginFlowHelper.tidWebViewUrlRemoveTestParam(uri, url.orEmpty()))
    }
}
