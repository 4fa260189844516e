/*
 * Wraps a synchronous TokenStore.loadToken call so it can be run as a task.
 */
package com.skt.tid.model

import com.skt.tid.network.response.TokenInfo

internal class TokenReadLambda(private val store: TokenStore) {
    fun invoke(): TokenInfo? {
        return store.loadToken()
    }
}
