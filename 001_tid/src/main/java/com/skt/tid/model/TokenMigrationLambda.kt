/*
 * Reads the token from the legacy database through a fresh TokenStore, inside a coroutineScope
 * that does not return until the async read has completed.
 */
package com.skt.tid.model

import android.content.Context

import com.skt.tid.network.response.TokenInfo

import kotlinx.coroutines.coroutineScope

internal class TokenMigrationLambda(private val context: Context) {
    suspend fun invoke(): TokenInfo? {
        return coroutineScope { AsyncTokenReadLambda(TokenStore(context)).invoke(this) }
    }
}
