/*
 * Encrypts text in two nested AES-CBC layers and removes them again. Each layer derives a 256-bit
 * key from a passphrase and a fresh random 16-byte salt, puts the salt and IV in front of the
 * ciphertext, and Base64-encodes the result. When no key is passed, encrypt applies the
 * getClientId layer first and then wraps it with the generateKey layer; decrypt removes them in
 * the reverse order. Passing a key runs a single layer only, so encrypt and decrypt must receive
 * the same key argument.
 */
package com.skt.tid.utils

import android.content.Context
import android.util.Base64
import com.skt.tid.TidAuthLib
import java.security.SecureRandom
import java.security.spec.KeySpec
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object CryptoUtil {
    private const val ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val KEY_DERIVATION_FUNCTION = "PBKDF2WithHmacSHA256"
    private const val ITERATION_COUNT = 10000
    private const val KEY_LENGTH = 256
    private const val SALT_LENGTH = 16
    private const val IV_LENGTH = 16

    /**
     * Runs PBKDF2 with HMAC-SHA256 for 10000 iterations over the passphrase and salt, giving 32
     * bytes that become the AES key.
     */
    private fun getSecretKey(key: String, salt: ByteArray): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance(KEY_DERIVATION_FUNCTION)
        val spec: KeySpec = PBEKeySpec(key.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH)
        return SecretKeySpec(factory.generateSecret(spec).encoded, ALGORITHM)
    }

    private fun generateKey(context: Context): String {
        return TidAuthLib.getInstance(context).hashKey.toString()
    }

    fun encrypt(text: String, context: Context, key: String? = null): String {
        val salt = ByteArray(SALT_LENGTH)
        SecureRandom().nextBytes(salt)
        val secretKey = getSecretKey(key ?: context.getClientId(), salt)
        val iv = ByteArray(IV_LENGTH)
        SecureRandom().nextBytes(iv)
        val ivSpec = IvParameterSpec(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        val encrypted = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        // The layout is salt (bytes 0 to 15), then IV (16 to 31), then ciphertext; decrypt splits
        // the bytes at these same offsets.
        val combined = salt + iv + encrypted
        val encoded = Base64.encodeToString(combined, Base64.NO_WRAP)
        // The Base64 text becomes the plaintext of a second pass keyed by generateKey, with its
        // own new salt and IV; that call has a non-null key, so it returns without recursing
        // again.
        return if (key == null) {
            encrypt(encoded, context, generateKey(context))
        } else {
            encoded
        }
    }

    fun decrypt(text: String, context: Context, key: String? = null): String {
        val combined = Base64.decode(text, Base64.NO_WRAP)
        val salt = combined.copyOfRange(0, SALT_LENGTH)
        val iv = combined.copyOfRange(SALT_LENGTH, SALT_LENGTH + IV_LENGTH)
        val encrypted = combined.copyOfRange(SALT_LENGTH + IV_LENGTH, combined.size)
        // The outer layer was made with generateKey, so it is removed first; the inner Base64 text
        // it yields is then decrypted with getClientId.
        val secretKey = getSecretKey(key ?: generateKey(context), salt)
        val ivSpec = IvParameterSpec(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
        val original = cipher.doFinal(encrypted)
        val value = String(original, Charsets.UTF_8)
        return if (key != null) {
            value
        } else {
            decrypt(value, context, context.getClientId())
        }
    }
}
