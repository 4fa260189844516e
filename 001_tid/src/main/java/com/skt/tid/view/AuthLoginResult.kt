/*
 * Success may deliver a null TokenInfo, and failures arrive through the inherited onFailure.
 */
package com.skt.tid.view

import com.skt.tid.network.response.TokenInfo

interface AuthLoginResult : AuthFailResult {
    fun onResponse(tokenInfo: TokenInfo?)
}
