/*
 * Reads the stored token by running a TokenReadLambda inside an async child of the given scope and
 * suspending until its result arrives.
 */
package com.skt.tid.model

import com.skt.tid.network.response.TokenInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class AsyncTokenReadLambda(private val store: TokenStore) {
    suspend fun invoke(scope: CoroutineScope): TokenInfo? {
        return scope.async { TokenReadLambda(store).invoke() }.await()
    }
}
