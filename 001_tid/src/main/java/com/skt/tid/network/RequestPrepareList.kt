/*
 * Runs a GET request and parses the body into authenticator entries. The list goes to onResponse,
 * or the parsed error goes to onFailure when the request itself throws.
 */
package com.skt.tid.network

import com.google.gson.reflect.TypeToken
import com.skt.tid.network.remote.PrepareResultCallBack
import com.skt.tid.network.response.Authenticators
import com.skt.tid.network.response.PrepareResponse

/**
 * [url] 로 GET 요청을 보내 Authenticator 목록을 조회합니다.
 *
 * 응답이 비어 있거나 파싱에 실패하면 빈 목록을 전달합니다.
 */
internal suspend fun AuthRepository.fetchPrepareList(
    url: String,
    callBack: PrepareResultCallBack
) {
    try {
        val requestParams = RequestParams(url)
        requestParams.method = "GET"

        val networkResponse = RequestParams.executeOnIo(requestParams)
        var authenticators = arrayListOf<Authenticators>()
        if (networkResponse.response.isNotBlank()) {
            // A parse failure is caught here, so malformed JSON gives an empty list rather than
            // onFailure.
            val prepareResponse = try {
                gson.fromJson<PrepareResponse>(networkResponse.response, object : TypeToken<PrepareResponse>() {}.type)
            } catch (throwable: Throwable) {
                null
            }
            // A null response or a missing authenticators field keeps the empty list; otherwise
            // the entries are copied into a new ArrayList.
            prepareResponse?.authenticators?.let { authenticators = ArrayList(it) }
        }
        callBack.onResponse(networkResponse, authenticators)
    } catch (e: Exception) {
        callBack.onFailure(parseError(e))
    }
}
