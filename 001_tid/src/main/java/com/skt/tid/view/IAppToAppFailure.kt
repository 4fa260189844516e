/*
 * Failure callbacks for app-to-app flows, both with a nullable error; one overload also carries
 * the authenticator list.
 */
package com.skt.tid.view

import com.skt.tid.network.response.Authenticators
import com.skt.tid.network.response.ErrorResponse
import java.util.ArrayList

interface IAppToAppFailure {
    fun onFailure(authenticatorList : ArrayList<Authenticators>?, error: ErrorResponse?)
    fun onFailure(error: ErrorResponse?)
}
