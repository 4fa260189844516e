/*
 * Fetches an authenticator list with a GET request and passes the raw network result and the
 * parsed list to the callback. A blank or unparseable body gives an empty list, not a failure.
 * Transport exceptions go to the callback's failure path.
 */
package com.skt.tid.network

import com.google.gson.reflect.TypeToken
import com.skt.tid.network.remote.PrepareResultCallBack
import com.skt.tid.network.response.Authenticators
import com.skt.tid.network.response.PrepareResponse
import java.util.concurrent.CancellationException

internal suspend fun AuthRepository.getPrepareList(uri: String, callBack: PrepareResultCallBack) {
    runCatching {
        val request = HttpRequest(uri)
        request.httpMethod = "GET"
        val result = request.executeOnIo()
        val json = result.response
        var responseModel : ArrayList<Authenticators> = arrayListOf()
        if(json.isNotBlank()) {
            // Parse errors are caught here, so a malformed body still reaches onResponse, with an
            // empty list.
            runCatching { gson.fromJson<PrepareResponse?>(json, object :TypeToken<PrepareResponse>(){}.type)}
                .onSuccess {
                    responseModel = it?.authenticators?.let { list -> list as ArrayList<Authenticators> } ?: arrayListOf()
                }.onFailure { responseModel = arrayListOf() }
        }
        callBack.onResponse(result, responseModel)
    }.onFailure { throwable ->
        // Cancellation is rethrown; only Exceptions are reported, other Throwables are dropped
        if (throwable is CancellationException) throw throwable
        (throwable as? Exception)?.let { callBack.onFailure(parseError(it)) }
    }
}
