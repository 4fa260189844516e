/*
 * Immutable token result without an ID token, which getTokenInfo builds only when every required
 * field is present.
 */
package com.skt.tid.network.response

open class TidTokenInfo(
    val accessToken: String,
    val expiresIn: Int,
    val refreshToken: String,
    val sub: String,
    val subsId: String?
) {
    override fun toString(): String =
        "TidAuthInfo(accessToken=$accessToken, expiresIn=$expiresIn, refreshToken=$refreshToken, sub=$sub, subsId=$subsId)"
}
