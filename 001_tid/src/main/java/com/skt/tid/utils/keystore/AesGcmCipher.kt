/*
 * Encrypts and decrypts strings with AES-GCM under one secret key, with the IV placed in front of
 * the ciphertext and the result Base64 URL-safe encoded. Decryption first parses that IV-prefixed
 * layout. If that throws for any reason, it retries by treating the whole buffer as ciphertext
 * under a fixed IV. Failures in either direction are logged and rethrown wrapped in the library's
 * encrypt or decrypt exception.
 */
package com.skt.tid.utils.keystore

import android.util.Base64
import com.skt.tid.exception.TidDecryptException
import com.skt.tid.exception.TidEncryptException
import com.skt.tid.utils.Debug
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AesGcmCipher(private val secretKey: SecretKey) {

    fun encrypt(token: String): String {
        return if (token.isEmpty()) {
            ""
        } else try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE, secretKey
            )
            // Initialising without a parameter spec lets the provider choose the IV, so it must be
            // read back here to be stored.
            val iv: ByteArray = cipher.iv
            val encoded = cipher.doFinal(token.toByteArray())
            // Layout is IV bytes, then ciphertext with the GCM tag; decryptCurrentFormat expects
            // exactly 12 IV bytes.
            val combined = ByteArray(iv.size + encoded.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(encoded, 0, combined, iv.size, encoded.size)
            Base64.encodeToString(combined, Base64.URL_SAFE)
        } catch (e: Exception) {
            Debug.exception(e)
            throw TidEncryptException(e)
        }
    }

    fun decrypt(encryptedToken: String): String {
        if (encryptedToken.isEmpty()) return ""
        return try {
            val decoded = Base64.decode(encryptedToken, Base64.URL_SAFE)
            // 1. 먼저 현재 포맷(고정 12바이트 IV 파싱 후 decryptCurrentFormat)으로 시도
            runCatching { decryptCurrentFormat(decoded) }
                .getOrElse {
                    // 2. 실패 시 예전 포맷(고정 IV)으로 복호화 시도
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    // The fallback takes its IV from the first 12 bytes of the transformation
                    // name. It also runs for IV-prefixed data whose tag check failed, and its own
                    // failure becomes TidDecryptException.
                    val gcmSpec = GCMParameterSpec(128, "AES/GCM/NoPadding".toByteArray(), 0, 12)
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
                    String(cipher.doFinal(decoded))
                }
        } catch (e: Exception) {
            Debug.exception(e)
            throw TidDecryptException(e)
        }
    }

    /** 현재 포맷: [12바이트 IV] + [암호문] 로 저장된 데이터 복호화 */
    private fun decryptCurrentFormat(decoded: ByteArray): String {
        // 12 IV bytes plus the 16-byte tag is the smallest valid buffer; a 5-byte plaintext gives
        // 33 bytes. Shorter input throws here so that decrypt takes the fallback.
        if (decoded.size < 12 + 16) throw IllegalArgumentException("Legacy format")
        val iv = decoded.copyOfRange(0, 12)
        val cipherText = decoded.copyOfRange(12, decoded.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(cipherText))
    }
}
