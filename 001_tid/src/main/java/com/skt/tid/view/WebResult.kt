/*
 * Result contract whose failure path reuses onResponse, passing only the error with no extra
 * result.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse

interface WebResult : AuthFailResult {
    fun onResponse(
        extraResult: Map<String, String>? = null,
        error: ErrorResponse? = null,
    )

    override fun onFailure(error: ErrorResponse) {
        onResponse(error = error)
    }
}
