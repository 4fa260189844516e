/*
 * Bundles one authentication outcome: error, token and raw result.
 */
package com.skt.tid.network.response

data class AuthResult(
    var errorResponse: ErrorResponse? = null,
    var tokenInfo: TokenInfo? = null,
    var result: String? = null,
    var resultMap: Map<String, Any?>? = null
) {
    constructor(networkResponse: NetworkResponse) : this() {
        errorResponse = networkResponse.getErrorResponse()
    }

    val internalError: ErrorResponse
        get() = ErrorResponse(ErrorResponse.Code.ERROR_INTERNAL)

    /**
     * A null errorResponse counts as failure; only the error code "0" (Code.OK) is success.
     */
    val isSuccess: Boolean
        get() = (errorResponse?.isOk() ?: false)
}
