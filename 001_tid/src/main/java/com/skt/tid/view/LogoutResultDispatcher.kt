/*
 * Switches to the main dispatcher before calling the logout callback, so IO coroutines can hand
 * results to UI code.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dispatchLogoutResult(
    result: AuthLogoutResult,
    response: ErrorResponse? = null,
) {
    withContext(Dispatchers.Main) {
        result.onResponse(response)
    }
}
