package com.skt.tid.log.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.skt.tid.log.data.ErrorList
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.extension.isNotNullOrBlank
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers

/**
 * Reads the whole stream into a string in 1024-char chunks using the platform default charset. A
 * null stream throws IOException rather than returning an empty string. The stream is left open,
 * so closing it stays with the caller.
 */
internal fun readStream(stream: InputStream?): String {
    stream?.let {
        val reader = BufferedReader(InputStreamReader(it))
        val buffer = CharArray(1024)
        val stringBuilder = StringBuilder()
        var charactersRead: Int
        // read returns how many chars it filled on this pass, or -1 at the end. Only that count is
        // appended, so a short final read of, say, 300 chars never copies leftover buffer
        // contents.
        while (reader.read(buffer).also { read -> charactersRead = read } != -1) {
            stringBuilder.append(buffer, 0, charactersRead)
        }
        return stringBuilder.toString()
    } ?: run {
        throw IOException("Input stream must not be null")
    }
}


/**
 * Returns the package's versionName, or an empty string when the package is not installed or has
 * no version name.
 */
internal fun getAppVersion(context: Context, packageName: String): String {
    return try {
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(packageName, 0)
        packageInfo.versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}

internal fun getWebViewVersion(context: Context): String {
    // From API 26 the platform reports the active WebView provider directly. Below that, one fixed
    // package is looked up, which yields an empty string if that package is absent.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val webViewPackageInfo = WebView.getCurrentWebViewPackage()
        webViewPackageInfo?.versionName ?: ""
    } else {
        // WebView.getCurrentWebViewPackage() requires API level 26
        getAppVersion(context, "com.google.android.webview")
    }
}

/**
 * HTML escaping is off, so characters such as < and = stay literal in the JSON. Any serialization
 * failure is reported to SdkMonitor and yields null.
 */
internal fun toJson(o: Any?): String? {
    val gsonBuilder = GsonBuilder().disableHtmlEscaping()

    return runCatching { gsonBuilder.create().toJson(o) }
        .onFailure { SdkMonitor.e(it.message) }
        .getOrNull()
}

/**
 * A parse failure is reported to SdkMonitor and yields null instead of throwing.
 */
internal fun parseErrorList(jsonString: String): ErrorList? {
    return runCatching {
        val gson = Gson()
        gson.fromJson(jsonString, ErrorList::class.java)
    }.onFailure { SdkMonitor.e(it.message) }
        .getOrNull()
}

/**
 * Counts as connected only when there is an active network and the system still reports
 * capabilities for it. A missing ConnectivityManager counts as not connected.
 */
internal fun isNetworkConnected(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    cm?: return false
    return cm.activeNetwork != null && cm.getNetworkCapabilities(cm.activeNetwork) != null
}

internal fun getNetworkType(context: Context): String {
    var networkType: String? = null
    val connectivityManager =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)

    if (connectivityManager != null) {
        val nc = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        nc?.run {
            // The checks run in order, so a VPN running over Wi-Fi, which carries both transports,
            // is reported as "vpn". A network matching none of the four becomes "else".
            networkType = when {
                nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "else"
            }
        }
    }
    val result = networkType
    // With no manager or no capabilities, networkType stays null and an empty string is returned.
    return if (result.isNullOrEmpty()) "" else result
}

/**
 * Returns the first non-loopback IPv4 address in interface enumeration order. The return inside
 * runCatching exits the function directly. Any exception during enumeration falls back to the
 * fixed "No IP Address" text.
 */
internal fun getLocalIpAddress(): String {
    return runCatching {
        val networkInterfaces = NetworkInterface.getNetworkInterfaces()
        for (networkInterface in networkInterfaces) {
            val addresses = networkInterface.inetAddresses
            for (address in addresses) {
                if (!address.isLoopbackAddress && address is Inet4Address) {
                    return address.hostAddress ?: "No IP Address"
                }
            }
        }
        "No IP Address"
    }.getOrDefault("No IP Address")
}

/**
 * Builds a report of header lines followed by a truncated stack trace and cause chain. A
 * maxStackLines below 1 is raised to 1, so the exception's own toString line always appears.
 */
internal fun buildErrorReport(
    e: Throwable,
    maxStackLines: Int,
    context: CoroutineContext?,
    errorContent: String?
): String {
    val separator = "\n"
    // Cause output is capped at 5 lines in total across the whole chain, independent of
    // maxStackLines.
    val causeTopLimit = 5
    fun buildHeader(e: Throwable, context: CoroutineContext?, errorContent: String?): String =
        buildString {
            val coroutineName = context?.get(CoroutineName)?.name
            if (coroutineName.isNotNullOrBlank()) {
                append("coroutineName = $coroutineName")
                append(separator)
            }

            val dispatcherName =
                when (val dispatcher = context?.get(ContinuationInterceptor)) {
                    null -> null
                    Dispatchers.Main.immediate -> "Dispatchers.Main.immediate"
                    Dispatchers.Main -> "Dispatchers.Main"
                    Dispatchers.IO -> "Dispatchers.IO"
                    Dispatchers.Default -> "Dispatchers.Default"
                    Dispatchers.Unconfined -> "Dispatchers.Unconfined"
                    else -> dispatcher::class.java.name
                }
            if (dispatcherName.isNotNullOrBlank()) {
                append("coroutineDispatcher = $dispatcherName")
                append(separator)
            }

            // Unlike the other header lines, a blank errorContent is still written.
            if (errorContent != null) {
                append("errorContent = $errorContent")
                append(separator)
            }
        }

    val causeMaxLines = causeTopLimit.coerceAtLeast(1)

    fun buildExceptionBody(e: Throwable, maxLines: Int): String =
        buildString {
            appendStackTrace(e, maxLines)

            // A cause that is the exception itself is ignored so the chain cannot loop.
            val cause = e.cause?.takeIf { it !== e }
            if (cause != null) {
                appendLine("...")
                appendCauses(cause, causeMaxLines)
            } else {
                // Used when getCause gives nothing. The printed trace is scanned for its first
                // "Caused by:" line, and at most five lines from there are copied, if such a line
                // exists.
                val writer = StringWriter()
                e.printStackTrace(PrintWriter(writer))
                val full = writer.toString().trim()
                val idx = full.lineSequence().indexOfFirst { it.trimStart().startsWith("Caused by:") }
                if (idx >= 0) {
                    appendLine("...")
                    full.lineSequence().drop(idx).take(causeMaxLines).forEach { appendLine(it.trimEnd()) }
                }
            }
        }.trimEnd()

    val max = maxStackLines.coerceAtLeast(1)
    return buildString {
        append(buildHeader(e, context, errorContent))
        append(buildExceptionBody(e, max))
    }
}

private fun StringBuilder.appendStackTrace(e: Throwable, maxLines: Int) {
    appendLine(e.toString().trimEnd())
    // The header line counts toward maxLines, so maxLines 3 gives the toString line plus two
    // frames.
    var remaining = maxLines - 1
    for (element in e.stackTrace) {
        if (remaining <= 0) break
        appendLine("\tat $element")
        remaining--
    }
}

/**
 * One budget covers every "Caused by" line and frame in the chain. For example, with 5 and a first
 * cause of 10 frames, the output is its header plus 4 frames, and deeper causes are dropped.
 */
private fun StringBuilder.appendCauses(cause: Throwable?, maxLines: Int) {
    var c = cause
    var remaining = maxLines
    while (c != null && remaining > 0) {
        appendLine("Caused by: $c".trimEnd())
        remaining--
        for (element in c.stackTrace) {
            if (remaining <= 0) return
            appendLine("\tat $element")
            remaining--
        }
        val next = c.cause
        // A cause that points to itself ends the walk.
        c = if (next == null || next === c) null else next
    }
}
