/*
 * Supplies an AesGcmCipher for a keystore alias. It reuses the stored secret key, or generates a
 * new AES-GCM key in the Android keystore when the alias is absent.
 */
package com.skt.tid.utils.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.skt.tid.utils.Debug
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object KeyStoreKeyProvider {
    /**
     * Returns null when no keystore is given or when any step throws, including when the entry
     * under the alias is not a secret key.
     */
    fun getOrCreateKey(alias: String, keyStore: KeyStore?): AesGcmCipher? {
        if (keyStore == null) return null

        return try {
            if (!keyStore.containsAlias(alias)) {
                AesGcmCipher(createKey(alias))
            } else {
                // Use the existing key
                val secretKeyEntry =
                    keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
                AesGcmCipher(secretKeyEntry.secretKey)
            }
        } catch (e: Exception) {
            Debug.e("EncryptionKeyGenerator", e.message)
            null
        }
    }

    private fun createKey(keyAlias: String): SecretKey {
        val keyGen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )

        // The key may be used only for encryption and decryption in GCM mode without padding,
        // matching the transformation that AesGcmCipher requests.
        val keySpec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        }.build()

        keyGen.init(keySpec)
        return keyGen.generateKey()
    }
}
