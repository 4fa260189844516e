package com.skt.tid.network.response

/**
 * Returns null if any token field or the "sub" claim is missing. "subs_id" is optional.
 */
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
 * A CharArray becomes its characters, not the array's toString. Other values use toString, e.g. 42
 * gives "42".
 */
private fun convertToString(value: Any?): String? {
    return when (value) {
        null -> null
        is String -> value
        is CharArray -> String(value)
        else -> value.toString()
    }
}
