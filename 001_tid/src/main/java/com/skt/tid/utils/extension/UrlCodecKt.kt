package com.skt.tid.utils.extension

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Null or empty input returns "". An unsupported charset also returns "".
 */
fun urlEncode(string: String?): String {
    if (string.isNullOrEmpty()) {
        return ""
    }
    return try {
        URLEncoder.encode(string, "utf-8")
    } catch (e: UnsupportedEncodingException) {
        ""
    }
}

/**
 * Null or empty input returns "". An unsupported charset also returns "". A '+' decodes to a
 * space.
 */
fun urlDecode(str: String?): String {
    if (str.isNullOrEmpty()) {
        return ""
    }
    return try {
        URLDecoder.decode(str, "utf-8")
    } catch (e: UnsupportedEncodingException) {
        ""
    }
}

fun isNotNullOrEmpty(str: String?): Boolean {
    return !str.isNullOrEmpty()
}
