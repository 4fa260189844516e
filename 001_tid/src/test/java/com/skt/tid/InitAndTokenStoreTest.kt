/*
 * Robolectric tests of SDK start-up and token storage, each run against the context from freshApp
 * and the URL from TestHost.setUp. They check that initSDK records the client id, device options
 * and version, that requestTimeout is clamped, and that setServer points at the test host. They
 * also check that tokens saved through TokenMigrator are stored encrypted, read back and cleared,
 * that a legacy token_tank row is migrated, and that an undecryptable token is dropped. Each test
 * calls initSDK itself, because setUp only prepares the context and the server URL.
 */
package com.skt.tid

import android.content.Context
import com.skt.tid.model.TokenDbHelper
import com.skt.tid.model.TokenMigrator
import com.skt.tid.model.TokenPreferences
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidTokenInfo
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.support.TestHost
import com.skt.tid.support.freshApp
import com.skt.tid.support.resetSdkSingletons
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.keystore.KeyStoreTokenCipher
import com.skt.tid.view.TokenInfoResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InitAndTokenStoreTest {
    private lateinit var context: Context
    private lateinit var serverUrl: String

    @Before
    fun setUp() {
        context = freshApp()
        serverUrl = TestHost.setUp()
    }

    /**
     * Builds a token whose refresh value comes from the access value, so "access-1" gives
     * "refresh-access-1". Expires-in is 3600 and the last argument is null.
     */
    private fun token(access: String) = TokenInfo(access, "refresh-$access", 3600, null)

    @Test
    fun initSdkKeepsClientIdOptionsAndSettings() {
        TidAuthLib.initSDK(context, "CLIENT01", null,
            mapOf("is_provider" to true, "test_os_version" to "99", "test_model_name" to "MODEL-X", "is_ivi_sdk" to false))
        val lib = TidAuthLib.getInstance(context)
        assertEquals("CLIENT01", lib.clientId)
        assertEquals("CLIENT01", PreferenceUtil.getInstance().clientId)
        assertTrue(lib.deviceInfo!!.toJson()!!.contains("MODEL-X"))
        assertEquals("2.9.1-beta1", TidAuthLib.getVersion())
        assertEquals("53", TidAuthLib.getVersionCode())

        // The timeout is clamped to 3..10: 1 reads back as 3, 20 as 10, and 5 is kept.
        lib.requestTimeout = 1f
        assertEquals(3f, lib.requestTimeout)
        lib.requestTimeout = 20f
        assertEquals(10f, lib.requestTimeout)
        lib.requestTimeout = 5f
        assertEquals(5f, lib.requestTimeout)

        // Selecting DEV makes both the repository URL and the stored host URL equal the test
        // host's URL.
        lib.setServer(AuthRepository.SERVER.DEV)
        assertEquals(serverUrl, AuthRepository.apiUrl)
        assertEquals(serverUrl, PreferenceUtil.getInstance().getHostUrl())
        assertFalse(lib.hasToken())
    }

    @Test
    fun tokensAreStoredEncryptedReadBackAndCleared() {
        TidAuthLib.initSDK(context, "CLIENT01")
        TokenMigrator.saveToken(context, token("access-1"), "verifier-1")
        // Reads the raw value straight from the token_table file to show that the stored text is
        // not the plain token.
        val raw = context.getSharedPreferences("token_table", Context.MODE_PRIVATE).getString("access_token", null)
        assertNotEquals("access-1", raw)
        val loaded = TokenMigrator.loadToken(context)!!
        assertEquals("access-1", loaded.accessToken)
        assertEquals("refresh-access-1", loaded.refreshToken)
        assertEquals("verifier-1", loaded.codeVerifier)
        assertTrue(TidAuthLib.getInstance(context).hasToken())

        // After clearing, loadToken returns null and hasToken turns false.
        TokenMigrator.clearToken()
        assertNull(TokenMigrator.loadToken(context))
        assertFalse(TidAuthLib.getInstance(context).hasToken())
    }

    @Test
    fun initSdkMigratesTheLegacyTokenTankRowOnce() {
        PreferenceUtil.newInstance(context)
        // The legacy values are encrypted with the package's key store cipher, so the migration
        // run by initSDK can decrypt them.
        val cipher = KeyStoreTokenCipher(context.packageName).getEncryptionKey()!!
        TokenDbHelper(context).writableDatabase.use { db ->
            db.execSQL("INSERT INTO token_tank (access_token, refresh_token, code_verifier, expires_in, create_date) VALUES (?, ?, ?, ?, ?)",
                arrayOf(cipher.encrypt("legacy-access"), cipher.encrypt("legacy-refresh"), cipher.encrypt("legacy-verifier"), 1800, "2026-01-01 10:00:00"))
        }
        TidAuthLib.initSDK(context, "CLIENT01")
        val migrated = TokenMigrator.loadToken(context)!!
        assertEquals("legacy-access", migrated.accessToken)
        assertEquals("legacy-refresh", migrated.refreshToken)
        assertEquals(1800, migrated.expiresIn)
        // Migration removes the SDKOidcDB database and records is_migrated in the token
        // preferences.
        assertFalse(context.getDatabasePath("SDKOidcDB").exists())
        assertTrue(TokenPreferences.instance!!.pref.getBoolean("is_migrated", false))
    }

    @Test
    fun undecryptableTokenIsClearedAndNoClientIdIsReported() {
        TidAuthLib.initSDK(context, "CLIENT01")
        TokenMigrator.saveToken(context, token("access-2"), null)
        // Overwriting access_token with text that is not valid ciphertext makes hasToken false and
        // clears refresh_token as well.
        TokenPreferences.instance!!.pref.edit().putString("access_token", "bm54VUJrlN1tTQ9cZQEzVZac").commit()
        assertFalse(TidAuthLib.getInstance(context).hasToken())
        assertNull(TokenPreferences.instance!!.pref.getString("refresh_token", null))

        // Resetting the singletons and the default preferences drops the client id stored earlier,
        // so initSDK with null leaves no client id.
        resetSdkSingletons()
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
        TidAuthLib.initSDK(context, null)
        var failure: ErrorResponse? = null
        TidAuthLib.getInstance(context).accessTokenInfo(object : TokenInfoResult {
            override fun onResponse(tokenInfo: TidTokenInfo) = Unit
            override fun onFailure(error: ErrorResponse) { failure = error }
        })
        // Running the pending main-looper tasks lets the failure callback arrive before the
        // NO_CLIENT_ID check.
        ShadowLooper.idleMainLooper()
        assertEquals(ErrorResponse.Code.NO_CLIENT_ID.code.toString(), failure?.errorCode)
    }
}
