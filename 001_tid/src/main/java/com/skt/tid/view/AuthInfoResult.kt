/*
 * Delivers a TidAuthInfo on success, or an ErrorResponse through the inherited onFailure.
 */
package com.skt.tid.view

import com.skt.tid.network.response.TidAuthInfo

interface AuthInfoResult : AuthFailResult {
    fun onResponse(authInfo: TidAuthInfo)
}
