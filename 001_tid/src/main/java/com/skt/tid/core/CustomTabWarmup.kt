/*
 * Prepares a Custom Tabs intent before launch: if the auth service holds a custom tab, it waits
 * for that tab's connected client, opens a session, hints the URL with mayLaunchUrl, and stores
 * the built intent in the service's customTabsIntent holder.
 */
package com.skt.tid.core

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.skt.tid.utils.Debug
import com.skt.tid.utils.toCustomTabUriBundle
import com.skt.tid.view.customtab.CustomTabsConnectionHolder

class CustomTabWarmup(
    private val authViewController: AuthService,
    private val url: String,
) {
    suspend fun execute(): WarmupResult {
        val customTabsIntent = authViewController.customTab?.let {
            createCustomTabsIntentWithSessionAndWarmup(
                it.connectionHolder,
                arrayOf(Uri.parse(url)),
            )
        }
        // With no custom tab the stored value becomes null, replacing any intent set earlier.
        authViewController.customTabsIntent.set(customTabsIntent?.build())
        return WarmupResult()
    }

    private fun createCustomTabsIntentWithSessionAndWarmup(
        sessionHolder: CustomTabsConnectionHolder,
        possibleUris: Array<Uri>,
    ): CustomTabsIntent.Builder {
        // When awaitClient or newSession yields null, the session is null and the builder still
        // produces an intent, just without a session.
        val session = sessionHolder.awaitClient()
                ?.let { client ->
                    client.newSession(null)
                            ?.apply {
                                val requestHeader = toCustomTabUriBundle(possibleUris, 1)
                                mayLaunchUrl(possibleUris[0], null, requestHeader)
                            }
                            ?: run {
                                Debug.d("Failed to create custom tabs session through custom tabs client")
                                null
                            }
                }

        return CustomTabsIntent.Builder(session)
    }
}
