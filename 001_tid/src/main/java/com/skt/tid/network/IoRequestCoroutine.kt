/*
 * Moves execution of one request onto the given coroutine context, such as the Dispatchers.IO
 * passed by RequestParams.executeOnIo, and returns its NetworkResponse.
 */
package com.skt.tid.network

import com.skt.tid.network.response.NetworkResponse
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class IoRequestCoroutine(
    private val context: CoroutineContext,
    private val request: RequestParams
) {
    suspend fun run(): NetworkResponse = withContext(context) {
        ExecuteRequestCoroutine(request).execute()
    }
}
