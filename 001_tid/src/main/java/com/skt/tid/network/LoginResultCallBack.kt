/*
 * Callback that receives either the network result with a typed payload or an ErrorResponse.
 */
package com.skt.tid.network

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse

internal interface LoginResultCallBack<T> {

    fun onResponse(response: NetworkResponse, result: T)

    fun onFailure(error: ErrorResponse)
}
