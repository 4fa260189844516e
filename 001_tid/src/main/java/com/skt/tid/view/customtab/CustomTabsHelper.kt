/*
 * Picks the browser package that will host Custom Tabs. findCustomTabsPackage runs
 * resolveCustomTabsPackage, which asks the package manager for every handler of a plain http VIEW
 * intent. filterCustomTabsPackages then narrows that list to packages that expose the Custom Tabs
 * service and pass a BrowserFilter chosen by API level, and one of them is picked. The choice is
 * written to the shared mutable customTabsPackage rather than returned, and findCustomTabsPackage
 * reads it back after the call.
 */
package com.skt.tid.view.customtab

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.extension.isValid
import com.skt.tid.view.browser.BrowserFilter
import com.skt.tid.view.browser.CustomTabsBrowsers
import com.skt.tid.view.browser.PackageBrowserInfo
import java.util.concurrent.CancellationException

object CustomTabsHelper {
    private const val TAG = "CustomTabsHelper"

    private const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"

    private const val STABLE_PACKAGE = "com.android.chrome"

    /**
     * Holds the last resolved package, or null when resolution found nothing or failed.
     */
    var customTabsPackage: String? = null

    fun findCustomTabsPackage(context: Context): String? {
        SdkMonitor.d(TAG,"os version:${Build.VERSION.RELEASE}, api level : ${Build.VERSION.SDK_INT}")
        // runCatching catches every Throwable thrown during resolution, including those rethrown
        // from the specialized-handler check, and turns each into a null result.
        runCatching {
            resolveCustomTabsPackage(context)
        }.onFailure {
            customTabsPackage = null
        }
        return customTabsPackage
    }

    fun resolveCustomTabsPackage(context: Context) {
        val packageManager = context.applicationContext.packageManager

        // Get default VIEW intent handler.
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
        // May be null when no activity handles the intent, in which case the default-handler
        // preference below is skipped.
        val defaultViewHandlerInfo = packageManager.resolveActivity(activityIntent, 0)
        val defaultViewHandlerPackageName = defaultViewHandlerInfo?.activityInfo?.packageName
        if (defaultViewHandlerInfo != null) {
            SdkMonitor.d(TAG, "defaultViewHandlerPackageName:$defaultViewHandlerPackageName")
        }

        // Get all apps that can handle VIEW intents.
        val resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0).toList()

        // The accepted browsers depend on the API level.
        val filter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BrowserFilter(
                CustomTabsBrowsers.DEFAULT_BROWSER,
                CustomTabsBrowsers.OREO_BROWSER,
                CustomTabsBrowsers.OREO_EXTRA_BROWSER
            )
        } else {
            BrowserFilter(CustomTabsBrowsers.DEFAULT_BROWSER)
        }

        val supportingCustomTabsPackages = filterCustomTabsPackages(context, resolvedActivityList, filter)
        if (supportingCustomTabsPackages.isEmpty()) {
            customTabsPackage = null
            return
        }

        // With exactly one candidate it is taken without consulting the default handler.
        if (supportingCustomTabsPackages.size == 1) {
            customTabsPackage = supportingCustomTabsPackages[0]
            return
        }

        // Take the default VIEW intent handler if it is a Custom Tabs provider and no specialized
        // handlers exist, otherwise prefer Chrome.
        if (defaultViewHandlerPackageName.isValid()) {
            // True when some handler for the intent declares a filter with both data authorities
            // and data paths. The GET_RESOLVED_FILTER flag is what fills ResolveInfo.filter;
            // without it filter stays null and this check is always false.
            val handlersThatWeDontWant = try {
                context.packageManager.queryIntentActivities(activityIntent, PackageManager.GET_RESOLVED_FILTER).toList()
                    .filter {
                        return@filter it.filter?.let { resolveFilter ->
                            resolveFilter.countDataAuthorities() != 0 &&
                            resolveFilter.countDataPaths() != 0 &&
                            it.activityInfo != null
                        } ?: false
                    }
                    .isNotEmpty()
            } catch (e: Throwable) {
                // java.util.concurrent.CancellationException extends IllegalStateException, which
                // is a RuntimeException, so it must be matched first to be rethrown. Other runtime
                // failures count as no specialized handlers, and anything else is rethrown to the
                // runCatching in findCustomTabsPackage.
                when (e) {
                    is CancellationException -> {
                        throw e
                    }

                    is RuntimeException -> {
                        SdkMonitor.e(TAG, "Runtime exception while getting specialized handlers")
                        false
                    }

                    else -> {
                        throw e
                    }
                }
            }

            // Example: with candidates [com.android.chrome, X], default handler X and no
            // specialized handlers, X is chosen. Otherwise selection falls through to Chrome.
            if (handlersThatWeDontWant.not() && supportingCustomTabsPackages.contains(defaultViewHandlerPackageName)) {
                customTabsPackage = defaultViewHandlerPackageName
                return
            }
        }

        // When several candidates exist and none of these rules applies, customTabsPackage is
        // cleared, so no package from an earlier call is returned.
        customTabsPackage = if (supportingCustomTabsPackages.contains(STABLE_PACKAGE)) STABLE_PACKAGE else null
    }

    /**
     * For each resolved activity, keeps its package only if it resolves the Custom Tabs service
     * action and its signing info passes the filter. Output keeps input order, a package with
     * several matching activities is added once per activity, and a null list gives an empty
     * result.
     */
    fun filterCustomTabsPackages(context: Context, list: List<ResolveInfo>?, filter: BrowserFilter): ArrayList<String> {
        val packageManager = context.applicationContext.packageManager
        val supportingCustomTabsPackages = ArrayList<String>()

        list?.forEach {
            // Check if the app supports Custom tabs service.
            val builtInId = it.activityInfo.packageName
            val serviceIntent = Intent().apply {
                action = ACTION_CUSTOM_TABS_CONNECTION
                `package` = builtInId
            }

            try {
                if (packageManager.resolveService(serviceIntent, 0) != null) {
                    // API 28 and above use the signing-certificates flag; older levels use the
                    // signatures flag.
                    val flagVal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
                    val builtInPackageInfo = packageManager.getPackageInfo(builtInId, flagVal)
                    val browserInfo = PackageBrowserInfo(builtInPackageInfo)

                    if (filter.matches(browserInfo)) {
                        supportingCustomTabsPackages.add(browserInfo.packageName)
                        SdkMonitor.d(TAG, "supportingCustomTabs add : ${browserInfo.packageName}")
                    } else {
                        SdkMonitor.d(TAG, "Unable to start service Intent : ${browserInfo.packageName}")
                    }
                }
            } catch (e: NameNotFoundException) {
                // A package that cannot be found is logged and skipped, so the loop continues with
                // the rest.
                SdkMonitor.d(TAG, e.message)
            }
        }

        return supportingCustomTabsPackages
    }
}
