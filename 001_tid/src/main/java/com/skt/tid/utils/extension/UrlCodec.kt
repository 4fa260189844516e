/*
 * Null-tolerant string helpers: UTF-8 URL encoding and decoding that return "" for null, empty or
 * unsupported input, plus non-empty and validity checks.
 */
package com.skt.tid.utils.extension

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

fun String?.urlEncode(): String {
    if (this.isNullOrEmpty()) {
        return ""
    }
    return try {
        // Uses form encoding, so "a b&c" becomes "a+b%26c".
        URLEncoder.encode(this, "utf-8")
    } catch (e: UnsupportedEncodingException) {
        ""
    }
}

fun String?.urlDecode(): String {
    if (this.isNullOrEmpty()) {
        return ""
    }
    return try {
        URLDecoder.decode(this, "utf-8")
    } catch (e: UnsupportedEncodingException) {
        ""
    }
}

fun String?.isNotNullOrEmpty(): Boolean {
    return !this.isNullOrEmpty()
}

fun String?.isNotNullOrBlank(): Boolean {
    return !this.isNullOrBlank()
}

/**
 * Not null, not blank and not the text "null" (any case).
 */
fun String?.isValid(): Boolean {
    // "Null" and "  " fail, while "x" passes.
    return this != null && !this.equals("null", ignoreCase = true) && this.trim().isNotEmpty()
}
