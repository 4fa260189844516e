/*
 * Converts a stored TokenInfo into the public token types, reads its creation time and tests an
 * error code. Both converters return null from the whole function as soon as a required field is
 * missing, using early returns inside the constructor arguments.
 */
package com.skt.tid.network.response

import com.skt.tid.utils.DateFormatProvider

fun TokenInfo.getAuthInfo(): TidAuthInfo? {
    return TidAuthInfo(
        accessToken = accessToken ?: return null,
        expiresIn = expiresIn ?: return null,
        refreshToken = refreshToken ?: return null,
        idToken = idToken ?: return null,
        sub = convertToString(userInfo?.get("sub")) ?: return null,
        subsId = convertToString(userInfo?.get("subs_id"))
    )
}

fun TokenInfo.getTokenInfo(): TidTokenInfo? {
    return TidTokenInfo(
        accessToken = accessToken ?: return null,
        expiresIn = expiresIn ?: return null,
        refreshToken = refreshToken ?: return null,
        sub = convertToString(userInfo?.get("sub")) ?: return null,
        subsId = convertToString(userInfo?.get("subs_id"))
    )
}

/**
 * Turns a claim value into text: a CharArray becomes a String of its characters, and any other
 * non-null value uses toString, so an Int 42 gives "42".
 */
private fun convertToString(value: Any?): String? {
    return when (value) {
        null -> null
        is String -> value
        is CharArray -> String(value)
        else -> value.toString()
    }
}

/**
 * The token's creation time in millis, parsed from createDate ("yyyy-MM-dd HH:mm:ss.SSS", or the
 * older "yyyy-MM-dd HH:mm:ss"). Null when missing or unparseable.
 */
fun getCreateDateMillis(tokenInfo: TokenInfo): Long? {
    val createDate = tokenInfo.createDate ?: return null
    // Tries the millisecond pattern first, then the default pattern. runCatching turns a parse
    // failure or a null result into null, so a date that matches neither pattern returns null.
    return runCatching { DateFormatProvider.withMillis.get()!!.parse(createDate)!!.time }.getOrNull()
        ?: runCatching { DateFormatProvider.default.get()!!.parse(createDate)!!.time }.getOrNull()
}

/** 4014: the access token is revoked or unknown. */
fun isInvalidAccessToken(errorResponse: ErrorResponse?): Boolean =
    ErrorResponse.Code.INVALID_ACCESS_TOKEN.equalsCode(errorResponse?.errorCode)
