/*
 * Holds the app and SDK version strings, plus the device's OS release and API level.
 */
package com.skt.tid.log.data

import android.os.Build

import androidx.annotation.Keep

@Keep
data class VersionInfo(
    val appVer: String,
    val sdkVer: String
) {
    val osVer = Build.VERSION.RELEASE ?: "unknown"
    val apiVer = Build.VERSION.SDK_INT
}
