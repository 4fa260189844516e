/*
 * Offers stateless helpers for ID token data: one turns JSON text into a loosely typed claims map,
 * one Base64-decodes a token's payload segment into bytes, and one moves a shared index past
 * whitespace in such bytes.
 */
package com.skt.tid.network

import android.util.Base64
import com.google.gson.Gson
import com.skt.tid.exception.TidInvalidResultException
import kotlin.jvm.internal.Ref

// performs minimal JWT decoding

internal object JwtDecoder {
    val claimNames = listOf(
        "auth_time",
        "nonce",
        "azp",
        "jti",
        "iss",
        "acr",
        "exp",
        "iat",
        "c_hash",
        "aud",
        "amr",
        "channel_sub"
    )

    @Suppress("UNCHECKED_CAST")
    fun parseIdTokenClaims(idToken: String): HashMap<String, Any> {
        val gsonClient = Gson()
        // A blank input and any parse failure, including a non-JSON string, both yield an empty
        // map rather than an exception.
        return (try {
        if(idToken.isBlank()) null else (
            gsonClient.fromJson<HashMap<String, Any>>(idToken, ClaimsMapType().type)
        )
            } catch (_: Throwable) {
                null
            }
        ) ?: hashMapOf()
    }


    /**
     * Advances the shared index in place past whitespace bytes and stops at the array end, so the
     * caller keeps reading from the updated position.
     */
    fun skipWhitespace(index: Ref.IntRef, bytes: ByteArray) {
        while (index.element < bytes.size && bytes[index.element].toChar().isWhitespace()) {
            index.element++
        }
    }

    fun decodePayload(idToken: String?): ByteArray {
        // A null token splits to no parts and throws; for "h.p.s", parts[1] is "p", the payload
        // segment decoded below.
        val parts = idToken?.split(".") ?: emptyList()
        if (parts.size < 2) {
            throw TidInvalidResultException()
        }
        val decoded = Base64.decode(parts[1], Base64.URL_SAFE)
        if (decoded.isEmpty()) {
            throw TidInvalidResultException()
        }
        return decoded
    }
}
