/*
 * Login, logout and confirm-page entry points for a TidAuthLib extension; in IviTidAuthLibExt,
 * false means the IVI path did not run.
 */
package com.skt.tid

import android.app.Activity
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.view.ILoginResult

interface TidAuthLibExt {

    fun login(activity: Activity, loginRequestData: LoginRequestData, callBack: ILoginResult)

    fun logout(accessToken: String): Boolean

    fun requestLoginConfirmPage(activity: Activity, scheme: String, url: String?): Boolean
}
