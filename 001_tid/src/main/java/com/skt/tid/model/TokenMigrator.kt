/*
 * Moves the token from the legacy SQLite store into TokenPreferences, and reads, writes and clears
 * it there. Both tokens and the code verifier are encrypted with a KeyStoreTokenCipher built from
 * the package name before they go into preferences, and they are decrypted again on load. migrate
 * runs only while the is_migrated flag is unset. It blocks on the database read, saves any token
 * it finds through saveToken, and then deletes the database. When a TidDecryptException occurs
 * during loading or migration, the token keys and the SDK session preferences are wiped and the
 * device info is regenerated.
 */
package com.skt.tid.model

import android.content.Context

import com.skt.tid.TidAuthLib
import com.skt.tid.exception.TidDecryptException
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.utils.DateFormatProvider
import com.skt.tid.utils.DeviceInfoGenerator
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.keystore.KeyStoreTokenCipher

import kotlinx.coroutines.runBlocking

internal object TokenMigrator {
    fun saveToken(context: Context, tokenInfo: TokenInfo, codeVerifier: String?) {
        // If either token is missing, or TokenPreferences has no instance, nothing is written and
        // earlier values stay.
        val accessToken = tokenInfo.accessToken ?: return
        val refreshToken = tokenInfo.refreshToken ?: return
        val createDate = DateFormatProvider.formattedWithMillis()
        val tokenCipher = KeyStoreTokenCipher(context.packageName)

        val editor = TokenPreferences.instance?.pref?.edit() ?: return
        // If the cipher gives no encryption key, an empty string is stored in place of the
        // encrypted value. A null code verifier is also stored as an empty string.
        editor.putString("access_token", tokenCipher.getEncryptionKey()?.encrypt(accessToken) ?: "")
            .putString("refresh_token", tokenCipher.getEncryptionKey()?.encrypt(refreshToken) ?: "")
            .putString("code_verifier", if (codeVerifier == null) "" else tokenCipher.getEncryptionKey()?.encrypt(codeVerifier) ?: "")
            .putInt("expires_in", tokenInfo.expiresIn ?: 0)
            .putString("create_date", createDate)
            .apply()
    }

    /**
     * Returns null when preferences are unavailable, when either token key is absent, or when any
     * error other than TidDecryptException occurs. A decryption failure instead resets state and
     * rethrows.
     */
    fun loadToken(context: Context): TokenInfo? {
        return try {
            val tokenCipher = KeyStoreTokenCipher(context.packageName)
            val prefs = TokenPreferences.instance?.pref ?: return null
            val accessToken: String = prefs.getString("access_token", null)?.let { tokenCipher.decryptToken(it) } ?: return null
            val refreshToken: String = prefs.getString("refresh_token", null)?.let { tokenCipher.decryptToken(it) } ?: return null
            val codeVerifier: String? = prefs.getString("code_verifier", null)?.let { tokenCipher.decryptToken(it) }
            // A missing expiry reads back as 0, which is the same value saveToken writes when
            // expiresIn is null.
            val expiresIn: Int = prefs.getInt("expires_in", 0)
            val createDate: String? = prefs.getString("create_date", null)

            TokenInfo(
                accessToken,
                refreshToken,
                expiresIn,
                null,
                codeVerifier,
                createDate = createDate
            )

        } catch (e: TidDecryptException) {
            // On a decryption failure, the unreadable token entries, the SDK session preferences
            // and the device info are all reset before the exception is passed on to the caller.
            val editor = TokenPreferences.instance?.pref?.edit()
            editor?.remove("access_token")
                ?.remove("refresh_token")
                ?.remove("expires_in")
                ?.remove("create_date")
                ?.remove("code_verifier")
                ?.apply()
            PreferenceUtil.getInstance().clear() // sdk 관련 세션정보들
            TidAuthLib.getInstance(context).deviceInfo = DeviceInfoGenerator.generate(context)
            throw e
        } catch (throwable: Throwable) {
            // Any other failure is reported as having no stored token.
            null
        }
    }

    /**
     * Removes the same five keys that saveToken writes. The is_migrated flag is left in place, so
     * clearing the token does not cause migration to run again.
     */
    fun clearToken() {
        val editor = TokenPreferences.instance?.pref?.edit() ?: return
        editor.remove("access_token")
            .remove("refresh_token")
            .remove("expires_in")
            .remove("create_date")
            .remove("code_verifier")
            .apply()
    }

    fun migrate(store: TokenPreferences, context: Context) {
        // Once the flag is true, this returns immediately, so the legacy database is read only
        // until the first migration attempt.
        if (store.pref.getBoolean("is_migrated", false)) return
        // Errors are never rethrown from here; only a TidDecryptException triggers the reset.
        try {
            // runBlocking holds the calling thread until the database read finishes.
            val token: TokenInfo? = runBlocking { TokenMigrationLambda(context).invoke() }
            // With no token found, the database is kept, but the flag is still set below.
            token?.let {
                saveToken(context, it, it.codeVerifier)
                // migration 완료되면 기존 DB 삭제
                context.deleteDatabase("SDKOidcDB")
            }
        } catch (e: Throwable) {
            // 복호화 실패 시 토큰 정보와 sdk 세션정보 초기화
            if (e is TidDecryptException) {
                val editor = TokenPreferences.instance?.pref?.edit()
                editor?.remove("access_token")
                    ?.remove("refresh_token")
                    ?.remove("expires_in")
                    ?.remove("create_date")
                    ?.remove("code_verifier")
                    ?.apply()
                PreferenceUtil.getInstance().clear() // sdk 관련 세션정보들
                TidAuthLib.getInstance(context).deviceInfo = DeviceInfoGenerator.generate(context)
            }
        }
        // 결과와 관계없이 is_migrated를 true로 설정
        store.pref.edit().putBoolean("is_migrated", true).apply()
    }
}
