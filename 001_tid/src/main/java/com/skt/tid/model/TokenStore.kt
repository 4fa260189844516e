/*
 * Reads the token row from the legacy token_tank table, decrypting both tokens and the code
 * verifier with a KeyStoreTokenCipher built from the package name. Only the first row of an
 * unfiltered query is used, and an empty table yields null. Any failure, including a decryption
 * error, is logged and then rethrown to the caller.
 */
package com.skt.tid.model

import android.content.Context

import com.skt.tid.network.response.TokenInfo
import com.skt.tid.utils.Debug
import com.skt.tid.utils.keystore.KeyStoreTokenCipher

internal class TokenStore(private val context: Context) {

    private val dbHelper = TokenDbHelper(context)
    private val TABLE_NAME: String = "token_tank"

    fun loadToken(): TokenInfo? {
        // Locks on the interned table-name literal, which is the same object in every TokenStore,
        // so reads from separate instances run one at a time.
        synchronized(TABLE_NAME) {
            val tokenCipher = KeyStoreTokenCipher(context.packageName)

            val projection = arrayOf(
                "id",
                "access_token",
                "refresh_token",
                "code_verifier",
                "expires_in",
                "create_date"
            )

            try {
                // use closes both the database and the cursor on every exit, including the early
                // returns and any thrown exception.
                dbHelper.readableDatabase.use { db ->
                    db.query(
                        TABLE_NAME,
                        projection,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                    ).use { cursor ->
                        if (cursor.moveToNext()) {
                            // getColumnIndexOrThrow throws IllegalArgumentException if a column is
                            // missing, and the catch below logs that error and rethrows it.
                            val accessToken =
                                tokenCipher.decryptToken(
                                    cursor.getString(cursor.getColumnIndexOrThrow("access_token"))
                                )
                            val refreshToken =
                                tokenCipher.decryptToken(
                                    cursor.getString(cursor.getColumnIndexOrThrow("refresh_token"))
                                )
                            val expiresIn =
                                cursor.getInt(cursor.getColumnIndexOrThrow("expires_in"))
                            val codeVerifier =
                                tokenCipher.decryptToken(
                                    cursor.getString(cursor.getColumnIndexOrThrow("code_verifier"))
                                )
                            val createDate = cursor.getString(cursor.getColumnIndexOrThrow("create_date"))

                            return TokenInfo(
                                accessToken,
                                refreshToken,
                                expiresIn,
                                null,
                                codeVerifier,
                                createDate = createDate
                            )
                        }
                        // Reached only when the table has no rows.
                        return null
                    }
                }
            } catch (e: Throwable) {
                Debug.d("Failed to migrate DB. Cause: $e")
                // Rethrowing lets TokenMigrator.migrate detect a TidDecryptException and reset the
                // stored session.
                throw e
            }
        }
    }
}
