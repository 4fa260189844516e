/*
 * Funnels failures into onResponse, whose error defaults to null.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse

interface AuthLogoutResult : AuthFailResult {
    fun onResponse(error: ErrorResponse? = null)

    override fun onFailure(error: ErrorResponse) = onResponse(error)
}
