/*
 * App-to-app login callbacks: a string result, a missing-authenticator case with its list, and
 * inherited failure.
 */
package com.skt.tid.view

import com.skt.tid.network.response.Authenticators
import java.util.ArrayList

interface IAppToAppLoginResult : AuthFailResult {
    fun onResponse(result: String)
    fun onNotFoundAuthenticator(authenticatorList: ArrayList<Authenticators>?)
}
