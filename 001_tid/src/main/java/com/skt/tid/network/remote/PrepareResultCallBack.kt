/*
 * Callback for a prepare request: onResponse gets the response together with a list of
 * Authenticators, and onFailure gets an error response.
 */
package com.skt.tid.network.remote

import com.skt.tid.network.response.Authenticators
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse

interface PrepareResultCallBack {
    fun onResponse(response: NetworkResponse, authenticators: ArrayList<Authenticators>)
    fun onFailure(error: ErrorResponse)
}
