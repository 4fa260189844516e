package com.skt.tid.view.browser

/**
 * Browsers allowed to host the login Custom Tab, by package name. API 26 and above allow the two
 * OREO entries as well (CustomTabsHelper).
 */
enum class CustomTabsBrowsers(val packageName: String) {
    DEFAULT_BROWSER("com.android.chrome"),
    OREO_BROWSER("com.sec.android.app.sbrowser"),
    OREO_EXTRA_BROWSER("org.mozilla.firefox"),
}
