/*
 * Base for repositories that holds a Gson instance. It turns any exception into an ErrorResponse
 * coded as an HTTP I/O error, using the exception message or an empty one.
 */
package com.skt.tid.network

import com.google.gson.Gson
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.network.response.getErrorResponse

abstract class BaseRepository {

    var gson = Gson()

    fun parseError(exception: Exception): ErrorResponse {
        val errorResponse = NetworkResponse(
            ErrorResponse.Code.HTTP_IO_EXCEPTION.code,
            exception.message ?: ""
        )
        return errorResponse.getErrorResponse()
    }
}
