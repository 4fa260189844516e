/*
 * Resource callback that turns onFailure into onResponse with a null map and the given error.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse

interface ResourceResult: AuthFailResult {
    fun onResponse(resultMap: Map<String, Any>? = null, error: ErrorResponse? = null)

    override fun onFailure(error: ErrorResponse) = onResponse(error = error)
}
