package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse

/**
 * 모든 결과 콜백의 실패 경로.
 */
fun interface AuthFailResult {
    fun onFailure(error: ErrorResponse)
}
