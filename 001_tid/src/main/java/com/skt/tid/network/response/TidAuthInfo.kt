/*
 * Token result that also carries an ID token, built by getAuthInfo only once every required field
 * is present.
 */
package com.skt.tid.network.response

class TidAuthInfo(
    accessToken: String,
    expiresIn: Int,
    refreshToken: String,
    val idToken: String,
    sub: String,
    subsId: String?
) : TidTokenInfo(accessToken, expiresIn, refreshToken, sub, subsId) {
    override fun toString(): String =
        "TidAuthInfo(accessToken=$accessToken, expiresIn=$expiresIn, refreshToken=$refreshToken, idToken=$idToken, sub=$sub, subsId=$subsId)"
}
