/*
 * Helpers used across the SDK: background event reporting, Base64 SHA-256 fingerprints of an
 * installed package's signing certificate, URL checks, custom-tab bundles and a memory summary.
 * Events pass from sendSuccessLog or sendErrorLog into a TidAppEvents builder on an IO coroutine,
 * and they are only sent once TidAuthLib holds a non-blank client id. Both hash functions read
 * certificates through getSignatures and hash only the first signature that digests without error.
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
import com.skt.tid.log.TidAppEvents
import com.skt.tid.model.TokenMigrator
import com.skt.tid.utils.extension.getAppLabel
import com.skt.tid.view.customtab.CustomTabsHelper
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val SECURE_HASH_ALGORITHM = "SHA256"

/**
 * Success events use the same reporting path as errors, so throwable, request data and URI stay
 * null.
 */
fun sendSuccessLog(context: Context, errorCode: String, subCode: String, errorMessage: String? = null) {
    sendErrorLog(context, errorCode = errorCode, subCode = subCode, errorMessage = errorMessage)
}

fun sendErrorLog(
    context: Context,
    throwable: Throwable? = null,
    requestData: String? = null,
    requestUri: String? = null,
    errorCode: String,
    errorMessage: String? = null,
    subCode: String = "01",
    coroutineContext: CoroutineContext? = null
) {
    // The outer catch covers failures before the coroutine starts, such as getting the TidAuthLib
    // instance, so nothing reaches the caller.
    try {
        val clientId = TidAuthLib.getInstance(context).clientId
        if (clientId.isBlank()) {
            // Not initialized
            return
        }
        // Reporting is fire-and-forget: a fresh IO scope is launched and the function returns at
        // once, so the caller cannot await or cancel the send.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A failing token read is tolerated, and the event is then sent without access
                // tokens.
                val tokens = runCatching { TokenMigrator.loadToken(context) }.getOrNull()
                val deviceInfo = DeviceInfoGenerator.getDeviceInfo()
                // The same device ID fills both deviceId and fidoDeviceId, with an empty string
                // when it is null.
                val builder = TidAppEvents.Builder(context, errorCode, subCode)
                    .clientInfo(clientId, context.getAppLabel(), false, false)
                    .sdkVersion(TidAuthLib.getVersion())
                    .deviceId(deviceInfo.deviceID ?: "")
                    .fidoDeviceId(deviceInfo.deviceID ?: "")
                    .browserPkgName(CustomTabsHelper.findCustomTabsPackage(context))
                    .requestURI(requestUri)
                    .requestData(requestData)
                    .errorMessage(errorMessage)
                    .throwable(throwable)
                    .accessTokens(tokens?.accessToken)
                TidAppEvents(context).sendErrorList(builder.build(coroutineContext))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SdkMonitor.e(e)
            }
        }
    } catch (e: Throwable) {
        SdkMonitor.e(e)
    }
}


/**
 * The SHA-256 of the signature is Base64-encoded, the nonce is appended to that text, and the
 * result is hashed again and encoded URL-safe without padding or wraps. The first md.digest()
 * resets the digest, so the second one covers only the hash and the nonce. The function returns
 * null when no signatures can be read.
 */
fun getAppKeyHashValue(
    packageName: String,
    nonce: String,
    packageManager: PackageManager
): String? {
    getSignatures(packageName, packageManager)?.forEach { signature ->
        try {
            val md = MessageDigest.getInstance(SECURE_HASH_ALGORITHM)
            md.update(signature.toByteArray())

            // Generate base64 hash
            val hash = String(Base64.encode(md.digest(), Base64.NO_WRAP))

            // Append nonce to hash
            val encodedHash = "$hash$nonce".toByteArray()

            return String(Base64.encode(md.digest(encodedHash), Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE))
        } catch (e: NoSuchAlgorithmException) {
            SdkMonitor.w(e.toString())
        }
    }
    return null
}

/**
 * Returns the standard Base64 SHA-256 of the first signature, with padding kept, or null when no
 * signatures can be read.
 */
fun getAppHashKey(
    packageName: String,
    packageManager: PackageManager
): String? {
    getSignatures(packageName, packageManager)?.forEach { signature ->
        try {
            val md = MessageDigest.getInstance(SECURE_HASH_ALGORITHM)
            md.update(signature.toByteArray())

            // Generate base64 hash
            return String(Base64.encode(md.digest(), Base64.NO_WRAP))
        } catch (e: NoSuchAlgorithmException) {
            SdkMonitor.w(e.toString())
        }
    }
    return null
}

/**
 * From P onward the APK content signers are used, and before P the legacy signatures field. Any
 * failure, such as an unknown package, is logged and becomes null.
 */
private fun getSignatures(
    packageName: String,
    packageManager: PackageManager
): Array<Signature>? {
    return runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNING_CERTIFICATES
            )?.signingInfo?.apkContentsSigners
        } else {
            packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNATURES
            )?.signatures
        }
    }.onFailure {
        SdkMonitor.e("getSignatures error: ${it.message}")
    }.getOrNull()
}

fun countOccurrences(s: String, ch: Char): Int {
    var count = 0
    for (i in s.indices) {
        if (s[i] == ch) {
            count++
        }
    }
    return count
}

/**
 * Null or blank input is rejected before the match, and the URL is lowercased with the default
 * locale first.
 */
fun isValidWebUrl(url: String?): Boolean =
    url != null && url.isNotBlank() && Patterns.WEB_URL.matcher(url.lowercase(Locale.getDefault())).matches()

/**
 * Builds one bundle per URI from startIndex to the end. For example, three URIs with startIndex 1
 * give two bundles, and a startIndex at or past the size gives an empty list.
 */
fun toCustomTabUriBundle(uris: Array<out Uri>, startIndex: Int): List<Bundle> {
    if (uris.size <= startIndex) {
        return emptyList()
    }

    return (startIndex until uris.size).map {
        Bundle().apply {
            putParcelable("android.support.customtabs.otherurls.URL", uris[it])
        }
    }
}


/**
 * Any failure while querying the activity manager yields an empty string.
 */
fun getMemoryInfo(context: Context): String =
    runCatching {
        val memInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memInfo)
        "Memory Info(availMemory:${memInfo.availMem.memoryFormat()}G, totalMemory:${memInfo.totalMem.memoryFormat()}G)"
    }.getOrElse { "" }


/**
 * Converts bytes to gibibytes with two decimals in the default locale, so 3221225472 becomes 3.00,
 * or 3,00 where a comma is the decimal separator.
 */
@SuppressLint("DefaultLocale")
private fun Long.memoryFormat(): String = String.format("%.2f", (this.toDouble() / (1024 * 1024 * 1024)))
