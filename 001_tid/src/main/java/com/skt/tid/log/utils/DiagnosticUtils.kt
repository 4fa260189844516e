/*
 * Builds diagnostic strings for logs: app and WebView versions, connectivity state and transport
 * type, the first non-loopback IPv4 address, and a shortened throwable report. The version,
 * network-type and IP getters return an empty string or a fixed placeholder when the data is
 * unavailable, while isNetworkConnected returns false. formatThrowable puts the coroutine name and
 * dispatcher first when a context is passed, then appends the stack trace cut down by
 * stackTraceToString. The object holds no state.
 */
package com.skt.tid.log.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.webkit.WebView
import com.skt.tid.utils.extension.isNotNullOrEmpty
import java.io.PrintWriter
import java.io.StringWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers

object DiagnosticUtils {
    fun getPackageVersion(
        context: Context,
        packageName: String,
    ): String {
        return try {
            // A null versionName and a missing package both give an empty string, so callers
            // cannot tell them apart.
            context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    fun getWebViewVersion(context: Context): String {
        // From API 26 the active WebView provider is asked directly; below that, only the fixed
        // package name is looked up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val packageInfo = WebView.getCurrentWebViewPackage()
            val versionName = packageInfo?.versionName
            if (packageInfo != null && versionName != null) {
                return versionName
            }
            return ""
        } else {
            return getPackageVersion(context, "com.google.android.webview")
        }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Counts as connected as soon as the active network has capabilities; whether that network
        // actually reaches the internet is not checked.
        return connectivityManager?.run {
            activeNetwork != null && getNetworkCapabilities(activeNetwork) != null
        } ?: false
    }

    fun getNetworkType(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkType: String? =
            connectivityManager?.let { manager ->
                manager.getNetworkCapabilities(manager.activeNetwork)?.let { capabilities ->
                    when {
                        // Branch order decides the label: a VPN running over Wi-Fi reports both
                        // transports and is labelled "vpn", and cellular wins over Wi-Fi when both
                        // are present.
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn" // VPN
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                            "cellular" // 모바일 데이터
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                            "wifi" // 와이파이
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                            "ethernet" // 이더넷
                        else -> "else" // 모든 조건이 거짓일 경우 실행
                    }
                }
            }

        // The when always yields a non-empty label, so an empty result only comes from a missing
        // manager or missing capabilities.
        return networkType?.takeIf { it.isNotEmpty() } ?: ""
    }

    fun getLocalIpAddress(): String {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, so an
            // IPv6-only device gets the placeholder; any exception during enumeration also returns
            // it.
            NetworkInterface.getNetworkInterfaces().iterator().forEach { networkInterface ->
                networkInterface.inetAddresses.iterator().forEach { inetAddress ->
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress ?: "No IP Address"
                    }
                }
            }
        } catch (e: Exception) {
            return "No IP Address"
        }
        return "No IP Address"
    }

    fun formatThrowable(
        e: Throwable,
        maxStackFrames: Int = 5,
        context: CoroutineContext?,
    ): String {
        return buildString {
            context?.let { coroutineContext ->
                append(buildCoroutineInfo(coroutineContext))
            }

            append(e.stackTraceToString(maxStackFrames))
        }
    }

    // Coroutine Name 과 Dispatcher 값을 출력합니다.
    private fun buildCoroutineInfo(context: CoroutineContext): String {
        return buildString {
            // A blank coroutine name adds no line.
            context[CoroutineName]?.name?.takeIf { it.isNotNullOrEmpty() }?.let {
                append("coroutineName = $it").append('\n')
            }
            context[ContinuationInterceptor]?.let {
                // Known dispatchers are matched by equality to get a readable name; any other
                // interceptor is reported by its class name.
                when (it) {
                    Dispatchers.Main.immediate -> "Dispatchers.Main.immediate"
                    Dispatchers.Main -> "Dispatchers.Main"
                    Dispatchers.IO -> "Dispatchers.IO"
                    Dispatchers.Default -> "Dispatchers.Default"
                    Dispatchers.Unconfined -> "Dispatchers.Unconfined"
                    else -> it::class.java.name
                }
            }?.takeIf { it.isNotNullOrEmpty() }?.let {
                append("coroutineDispatcher = $it").append('\n')
            }
        }
    }

    // StackTrace 에 "Caused by:" 가 포함되어 있으면 그 이후 줄을 "..." 뒤에 따로 출력합니다.
    private fun Throwable.stackTraceToString(
        maxStackFrames: Int,
        maxCausedFrames: Int = 5,
    ): String {
        val stringWriter = StringWriter()
        printStackTrace(PrintWriter(stringWriter))
        val stackTraceString = stringWriter.toString()

        val lines = stackTraceString.trim().lines()
        // Only the first "Caused by:" line splits the trace, so deeper causes fall inside
        // causedLines and are cut by maxCausedFrames.
        val causedByIndex = lines.indexOfFirst { it.trimStart().startsWith("Caused by:") }
        val baseLines = if (causedByIndex >= 0) lines.subList(0, causedByIndex) else lines
        val causedLines =
            if (causedByIndex >= 0) {
                lines.subList(causedByIndex, lines.size)
            } else {
                emptyList()
            }

        return buildString {
            baseLines.take(maxOf(1, maxStackFrames)).forEach {
                append(it.trimEnd()).append('\n')
            }

            if (causedLines.isNotEmpty()) {
                append("...").append('\n')
                causedLines.take(maxOf(1, maxCausedFrames)).forEach {
                    append(it.trimEnd()).append('\n')
                }
            }
        }.trimEnd()
    }
}
