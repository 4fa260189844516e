package com.skt.tid.common.data

import android.os.Build
import androidx.annotation.Keep

@Keep
internal data class VersionInfo(
    val appVer: String,
    val sdkVer: String,
) {
    /**
     * These are read from the device at construction and, being body properties, are excluded from
     * equals and copy.
     */
    val osVer: String = Build.VERSION.RELEASE // Android OS version
    val apiVer: Int = Build.VERSION.SDK_INT // android api version
}
