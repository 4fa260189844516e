/*
 * Groups one error with version, SDK and device details; optional extras can be set later.
 */
package com.skt.tid.log.data

import androidx.annotation.Keep

@Keep
data class ErrorList(
    val error: Error,
    val versionInfo: VersionInfo,
    val sdkInfo: SdkInfo,
    val deviceInfo: DeviceInfo,
    var optional: Optional? = null,
)
