/*
 * Produces a PKCE code verifier and its SHA-256 challenge, both as unpadded, URL-safe Base64
 * without line breaks.
 */
package com.skt.tid.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

object PKCEHelper {
    private const val SHA256 = "SHA-256"
    private const val FLAG = Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE

    fun getEncodeSha256(msg: String): String {
        return try {
            val md = MessageDigest.getInstance(SHA256)
            md.update(msg.toByteArray())

            // The 32-byte digest becomes 43 characters. If SHA-256 is missing, the result is an
            // empty string.
            Base64.encodeToString(md.digest(), FLAG)
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }

    fun getCodeVerifier(): String {
        // The 43 random bytes encode to 58 characters.
        val bytes = ByteArray(32 + 11)
        SecureRandom().nextBytes(bytes)

        return Base64.encodeToString(bytes, FLAG)
    }
}
