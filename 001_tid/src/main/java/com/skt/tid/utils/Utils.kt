/*
 * Collects small helpers for the auth library: signing-certificate hashes, asynchronous error
 * reporting, URL checks, Custom Tabs URI bundles and memory summaries. Both hash methods read the
 * package's signers through getSignatures, digest a certificate with SHA-256 and Base64-encode the
 * result. sendErrorLog returns at once and does its reporting on a background coroutine. The
 * object holds no mutable state, so its methods can be called in any order.
 */
package com.skt.tid.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Patterns
import com.skt.tid.TidAuthLib
import com.skt.tid.common.TidAppEvents
import com.skt.tid.model.getTokenInfo
import com.skt.tid.utils.extension.getPackageNameHash
import com.skt.tid.view.customtab.getBrowserPackageName
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object Utils {

    private const val SECURE_HASH_ALGORITHM = "SHA256"

    private fun getSignatures(
        packageName: String,
        packageManager: PackageManager
    ): Array<Signature>? {
        // From API level P the signers come from signingInfo, and older releases use the
        // deprecated signatures field; either may be null. A missing package makes getPackageInfo
        // throw NameNotFoundException, which is not caught here and reaches the caller.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            ).signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            ).signatures
        }
    }

    @SuppressLint("DefaultLocale")
    private fun memoryFormat(memory: Long): String {
        // Converts bytes to gigabytes with two decimals: 4294967296 becomes "4.00". The default
        // locale decides the decimal separator.
        return String.format("%.2f", memory.toDouble() / 1024 / 1024 / 1024)
    }

    fun sendErrorLog(
        context: Context,
        throwable: Throwable,
        requestData: String? = null,
        requestUri: String? = null,
        errorCode: String,
        subCode: String = "01",
        coroutineContext: CoroutineContext? = null
    ) {
        try {
            val clientID = TidAuthLib.getInstance(context).clientId

            // Without a client ID nothing is reported.
            if (clientID.isBlank()) {
                return
            }

            // The coroutine runs on a new IO scope not tied to the caller, so the surrounding
            // try/catch only covers failures that happen before launch.
            CoroutineScope(Dispatchers.IO).launch {
                // A failed token lookup is tolerated, and the event is then built with a null
                // access token.
                val tokenInfo = try {
                    context.getTokenInfo()
                } catch (ignore: Throwable) {
                    null
                }

                val deviceInfo = DeviceInfoGenerator.getDeviceInfo()

                val errorlist = TidAppEvents.Builder(context, errorCode, subCode)
                    .clientInfo(clientID, context.getPackageNameHash(), useOpenId = false, agentMismatched = false)
                    .sdkVersion(TidAuthLib.getVersion())
                    .deviceId(deviceInfo.deviceID ?: "")
                    .fidoDeviceId(deviceInfo.deviceID ?: "")
                    .browserPkgName(context.getBrowserPackageName())
                    .requestURI(requestUri)
                    .requestData(requestData)
                    .throwable(throwable)
                    .accessTokens(tokenInfo?.accessToken)
                    .build(coroutineContext)

                TidAppEvents(context).sendErrorList(errorlist)
            }
        } catch (ignore: Exception) {
            Debug.e(ignore)
        }
    }

    @Suppress("SameParameterValue")
    fun getAppKeyHashValue(packageName: String, nonce: String, packageManager: PackageManager): String? {
        val signatures = getSignatures(packageName, packageManager)
        signatures?.let {
            for (signature in it) {
                try {
                    // Only the first signer is hashed, because the loop returns from its first
                    // pass; a later signer is tried only when the algorithm is unavailable.
                    val messageDigest = MessageDigest.getInstance(SECURE_HASH_ALGORITHM)
                    messageDigest.update(signature.toByteArray())
                    // digest() resets the MessageDigest, so the second digest covers only this
                    // string: the Base64 certificate hash followed by the nonce.
                    val encodeStr = Base64.encode(messageDigest.digest(), Base64.NO_WRAP).toString(Charsets.UTF_8) + nonce
                    // The 32-byte result is encoded URL-safe without padding, giving 43
                    // characters.
                    return String(
                        Base64.encode(
                            messageDigest.digest(encodeStr.toByteArray(Charsets.UTF_8)),
                            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                        ),
                        Charsets.UTF_8
                    )
                } catch (ignore: NoSuchAlgorithmException) {
                    Debug.w(ignore.toString())
                }
            }
        }
        return null
    }

    internal fun getAppHashKey(packageName: String, packageManager: PackageManager): String? {
        val signatures = getSignatures(packageName, packageManager)
        signatures?.let {
            for (signature in it) {
                try {
                    val messageDigest = MessageDigest.getInstance(SECURE_HASH_ALGORITHM)
                    messageDigest.update(signature.toByteArray())
                    // Standard Base64 of the 32-byte hash without wrapping gives 44 characters,
                    // ending in one '='.
                    return String(Base64.encode(messageDigest.digest(), Base64.NO_WRAP), Charsets.UTF_8)
                } catch (ignore: NoSuchAlgorithmException) {
                    Debug.w(ignore.toString())
                }
            }
        }
        return null
    }

    /**
     * Counts exact matches of ch, so an empty string gives 0 and case differences do not count.
     */
    fun countOccurrences(s: String, ch: Char): Int {
        var counter = 0
        for (i in s.indices) {
            if (s[i] == ch) {
                counter++
            }
        }
        return counter
    }

    /**
     * Apply WEB_URL pattern on given STRING
     *
     * @param url url to test
     * @return Whether url is valid or not
     */
    fun isValidWebUrl(url: String?): Boolean {
        return if (url.isNullOrBlank()) {
            false
        } else {
            // The URL is lowercased before it is matched against the platform WEB_URL pattern;
            // null or blank input is rejected before matching.
            Patterns.WEB_URL.matcher(url.lowercase(Locale.getDefault())).matches()
        }
    }

    /**
     * @param uris uriList
     * @param startIndex apply fromIndex
     *
     * @return Bundle list of the non-null uris from startIndex
     */
    fun toCustomTabUriBundle(uris: Array<Uri?>, startIndex: Int): List<Bundle> {
        // A start index at or past the end yields an empty list: size 2 with startIndex 2 returns
        // nothing.
        if (uris.size <= startIndex) {
            return emptyList()
        }

        // Capacity assumes no nulls; with 3 URIs and startIndex 1, up to 2 bundles are made.
        val list = ArrayList<Bundle>(uris.size - startIndex)
        for (i in startIndex until uris.size) {
            if (uris[i] == null) {
                Debug.w("Null URI in possibleUris list - ignoring")
                continue
            }
            val bundle = Bundle()
            // Each bundle carries one URI under the Custom Tabs URL key.
            bundle.putParcelable(androidx.browser.customtabs.CustomTabsService.KEY_URL, uris[i])
            list.add(bundle)
        }
        return list
    }

    fun getMemoryInfo(context: Context): String {
        // Any failure, such as a missing service, yields an empty string rather than an exception.
        return try {
            val memoryInfo = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            "Memory Info(availMemory:${memoryFormat(memoryInfo.availMem)}G, totalMemory:${memoryFormat(memoryInfo.totalMem)}G)"
        } catch (ignore: Exception) {
            ""
        }
    }
}
