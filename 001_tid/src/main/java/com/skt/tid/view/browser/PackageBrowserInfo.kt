package com.skt.tid.view.browser

import android.content.pm.PackageInfo

/**
 * The installed browser package that BrowserFilter checks.
 */
class PackageBrowserInfo(packageInfo: PackageInfo) {
    val packageName: String = packageInfo.packageName
}
