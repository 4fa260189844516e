/*
 * Binds to the Custom Tabs service of the resolved browser and builds the intents that start login
 * through TidCustomTabActivity. The bind happens once in the constructor, under the holder's lock.
 * The holder shares the connection, client and latch with CustomTabServiceConnection.
 * createActivityIntent prepares the browser intent, puts it in the static pendingAuthIntent and
 * returns the trampoline intent with the URL and fallback. unbind releases the service under the
 * same lock.
 */
package com.skt.tid.view.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.skt.tid.utils.SdkMonitor
import java.util.concurrent.CancellationException

internal class CustomTabManager(
    val context: Context,
) {

    /**
     * True only when this constructor bound the service; it is false when a connection already
     * existed, no browser package resolved, or the bind was refused.
     */
    val bound: Boolean
    val connectionHolder = CustomTabsConnectionHolder(context)
    /**
     * Resolved at most once and shared by binding and intent building; a null value means no
     * Custom Tabs browser is available.
     */
    val browserPackage = lazy { CustomTabsHelper.findCustomTabsPackage(context) }

    init {
        bound = synchronized(connectionHolder) {
            if (connectionHolder.connection != null) {
                return@synchronized false
            }

            browserPackage.value?.let { packageName ->
                val service = CustomTabServiceConnection(connectionHolder)
                // The connection is stored before binding so that unbind and the callbacks
                // refer to the same holder entry.
                connectionHolder.connection = service

                connectionHolder.contextRef.get().let { contextRef ->
                    if (contextRef != null && CustomTabsClient.bindCustomTabsService(
                            contextRef, packageName, service
                        )
                    ) {
                        return@synchronized true
                    }
                    SdkMonitor.d("Unable to bind custom tabs service")
                    // A refused bind releases the latch, so awaitClient returns null at once
                    // instead of waiting out its timeout.
                    connectionHolder.connectLatch.countDown()
                    return@synchronized false
                }
            }
            false
        }
    }

    fun createActivityIntent(
        url: String,
        customTabsIntent: CustomTabsIntent,
        authorizationFallback: CustomTabErrorCallback,
    ): Intent {
        // buildAuthorizationIntent throws IllegalArgumentException when no browser package exists;
        // checkNotNull covers its nullable return type.
        val authIntent: Intent = checkNotNull(buildAuthorizationIntent(url, customTabsIntent))
        // The browser intent is handed over through a static field, not as an extra, and replaces
        // any earlier pending intent.
        TidCustomTabActivity.pendingAuthIntent = authIntent
        return Intent(context, TidCustomTabActivity::class.java).apply {
            putExtra(TidCustomTabActivity.INTENT_LOAD_URL, url)
            putExtra(TidCustomTabActivity.INTENT_CALLBACK, authorizationFallback)
        }
    }

    /**
     * Unbinds the CustomTabsService from the custom tab manager.
     */
    fun unbind() {
        // Uses the same lock as the constructor's bind, so binding and unbinding do not
        // interleave.
        synchronized(connectionHolder) {
            connectionHolder.connection?.let { connection ->
                runCatching {
                    connectionHolder.contextRef.get()?.unbindService(connection)
                }.getOrElse {
                    if (it is CancellationException) throw it
                    // Only runtime exceptions, such as IllegalArgumentException from
                    // unbindService, are logged and swallowed; other throwables propagate.
                    if (it !is RuntimeException) throw it
                    SdkMonitor.d("CustomTabManager", it.message)
                }
                // The client is cleared even when unbinding threw.
                connectionHolder.clientRef.set(null)
                SdkMonitor.d("CustomTabsService is disconnected")
            }
        }
    }

    /**
     * Generates an intent suitable for starting an authorization page
     * in the resolved Custom Tabs browser package.
     */
    private fun buildAuthorizationIntent(
        url: String,
        customTabsIntent: CustomTabsIntent,
    ): Intent? {
        val authUri = Uri.parse(url)
        return browserPackage.value?.let { browserPackage ->
            return buildBrowserIntent(authUri, browserPackage, customTabsIntent)
        } ?: throw IllegalArgumentException("No browser package available for Custom Tabs")
    }

    companion object {
        internal fun buildBrowserIntent(
            uri: Uri,
            browserPackage: String?,
            customTabsIntent: CustomTabsIntent,
        ): Intent {
            // Changes and returns the CustomTabsIntent's own intent, so reusing that
            // CustomTabsIntent overwrites its package and data.
            val intent = customTabsIntent.intent
            intent.setPackage(browserPackage)
            intent.data = uri
            SdkMonitor.d("Using " + intent.getPackage() + " as browser for auth")
            return intent
        }
    }
}
