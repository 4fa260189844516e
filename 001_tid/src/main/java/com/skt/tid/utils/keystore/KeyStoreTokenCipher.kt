/*
 * Loads the Android keystore on every call and passes the alias to KeyStoreKeyProvider, so
 * decrypting can create a new key if the alias is missing.
 */
package com.skt.tid.utils.keystore

import com.skt.tid.utils.Debug
import java.security.KeyStore

/**
 * Android Keystore 키 생성 및 연동 Utility
 * */
class KeyStoreTokenCipher(
    private val keyStoreAlias: String,
) {
    fun decryptToken(token: String): String {
        val encryptionKey = getEncryptionKey()
        // Returns "" when no cipher is available; decryption errors still propagate.
        return encryptionKey?.decrypt(token) ?: ""
    }

    fun getEncryptionKey(): AesGcmCipher? {
        val keyStore = try {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        } catch (e: Exception) {
            Debug.e("EncryptionCipher", e.message)
            null
        }

        return KeyStoreKeyProvider.getOrCreateKey(keyStoreAlias, keyStore)
    }
}
