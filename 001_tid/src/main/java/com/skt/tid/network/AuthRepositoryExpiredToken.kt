/*
 * Sends a DELETE for the given client id's token with the caller's headers. The result is
 * discarded, and only coroutine cancellation reaches the caller.
 */
package com.skt.tid.network

import java.util.concurrent.CancellationException

internal suspend fun requestExpiredAccessToken(clientId: String, headers: HashMap<String, String>) {
    try {
        val request =
            HttpRequest(
                AuthRepository.apiUrl + "/oidc/v10/token/clients/" + clientId
            )
        request.httpMethod = "DELETE"
        request.headers = headers
        request.executeOnIo()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // ignore
    }
}
