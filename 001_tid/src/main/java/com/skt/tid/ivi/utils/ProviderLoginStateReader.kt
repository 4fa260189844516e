/*
 * Fills a ProviderLoginState for one provider app. When the app is the caller's own package, the
 * values come from local preferences. Otherwise the app's content provider is queried with a call
 * method. Any failure leaves the default state in place.
 */
package com.skt.tid.ivi.utils

import android.content.Context
import android.net.Uri
import com.skt.tid.constants.LoginType
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.view.vo.ProviderLoginState

/**
 * TID SDK Provider App의 로그인 상태를 Content Provider 또는 PreferenceUtil 로부터 가져온다.
 *
 */
@Suppress("unused")
object ProviderLoginStateReader {
    /**
     * authenticatorAppId is compared to the caller's package name to choose the source; a null ID
     * always takes the content-provider path.
     */
    internal fun getProviderLoginState(context: Context, authenticatorAppId: String?, contentProviderUri: String): ProviderLoginState {
        // Runs before getInstance is used on the local path.
        PreferenceUtil.newInstance(context)
        val providerLoginState = ProviderLoginState()
        if (context.packageName == authenticatorAppId){
            val mPref = PreferenceUtil.getInstance()
            providerLoginState.apply {
                this.loginTime = mPref.getLoginTime()
                this.loginType = mPref.getLoginType()
                this.isLogin = mPref.isLogin()
            }
        }else {
            val uri = Uri.parse(contentProviderUri)
            val contentResolver = context.contentResolver
            runCatching {
                // The acquired client is used only as a check that some provider resolves for the
                // URI, and is released at once; the data itself comes from contentResolver.call.
                @Suppress("DEPRECATION")
                when (contentResolver.acquireContentProviderClient(uri)?.also { it.release() }) {
                    null -> SdkMonitor.d("Failed to create ContentProvider($contentProviderUri)")
                    else -> {
                        // A null Bundle leaves loginTime and loginType at their defaults. Missing
                        // keys give 0 and the LOGOUT type.
                        contentResolver.call(uri, "getProviderLoginState()", null, null)?.also { bundle ->
                            providerLoginState.apply {
                                this.loginTime = bundle.getLong("KEY_LOGIN_TIME", 0L)
                                this.loginType = bundle.getString("KEY_LOGIN_STATE", LoginType.LOGOUT.type)
                            }
                        }
                        // Runs even when the Bundle was null, so isLogin follows whatever
                        // loginType holds at this point.
                        providerLoginState.isLogin = providerLoginState.loginType != LoginType.LOGOUT.type
                    }
                }
            }.onFailure {
                SdkMonitor.e("Content Provider Error : ${it.message}")
            }
        }
        return providerLoginState
    }

}
