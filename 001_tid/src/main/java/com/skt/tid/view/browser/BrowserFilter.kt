/*
 * Matches a browser's package name against those of the given browsers. When none are given,
 * nothing matches.
 */
package com.skt.tid.view.browser

/**
 * Accepts only the listed browsers.
 */
class BrowserFilter(vararg browsers: CustomTabsBrowsers) {
    private val packageNames = browsers.map { it.packageName }.toSet()

    fun matches(info: PackageBrowserInfo): Boolean = info.packageName in packageNames
}
