/*
 * Callback whose success and failure paths both receive a NetworkResponse.
 */
package com.skt.tid.network

import com.skt.tid.network.response.NetworkResponse

internal interface ResultCallback {
    fun onResponse(response: NetworkResponse)

    fun onFailure(networkError: NetworkResponse)
}
