package com.skt.tid.network

import java.util.HashMap

internal suspend fun AuthRepository.requestExpiredAccessToken(
    clientId: String,
    headers: HashMap<String, String>
) {
    // Returns normally even when the request throws, so callers cannot tell whether revocation
    // succeeded.
    try {
        val requestParams = RequestParams("${AuthRepository.apiUrl}/oidc/v10/token/clients/$clientId")
        requestParams.method = "DELETE"
        requestParams.headers = headers
        /**
         * NetworkResponse 는 무시하며, callback 도 하지 않습니다.
         * 별도의 에러핸들링을 하지 않습니다.
         **/
        RequestParams.executeOnIo(requestParams)
    } catch (_: Exception) {
        // 예외는 무시합니다.
    }
}
