/*
 * Delivers a TidTokenInfo on success, or an ErrorResponse through the inherited onFailure.
 */
package com.skt.tid.view

import com.skt.tid.network.response.TidTokenInfo

interface TokenInfoResult : AuthFailResult {
    fun onResponse(tokenInfo: TidTokenInfo)
}
