/*
 * Delivers a TidUserInfo on success, or an ErrorResponse through the inherited onFailure.
 */
package com.skt.tid.view

import com.skt.tid.network.response.TidUserInfo

interface UserInfoResult : AuthFailResult {
    fun onResponse(userInfo: TidUserInfo)
}
