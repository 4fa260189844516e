/*
 * Holds an HTTP status and body; HTTP_SUCCESS (2xx or 3xx) is fixed at construction and ignores
 * later code changes.
 */
package com.skt.tid.network.response

class NetworkResponse(var code: Int, var response: String) {
    val HTTP_SUCCESS: Boolean = code >= 200 && code < 400

    var headers: Map<String, List<String>?>? = null
    var tag: Any? = null

    override fun toString(): String {
        return "code:" + code + ", response:" + response + ", headers:" + headers + ", tag:" + tag
    }
}
