/*
 * Publishes the connected Custom Tabs client into the holder, or clears it on disconnect; both
 * paths count down readyLatch, so a thread in waitForClient wakes either way.
 */
package com.skt.tid.view.customtab

import android.content.ComponentName
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.skt.tid.utils.Debug

internal class CustomTabConnection(private val holder: CustomTabSessionHolder) : CustomTabsServiceConnection() {
    override fun onServiceDisconnected(componentName: ComponentName) {
        Debug.d("CustomTabsService is disconnected")
        holder.client.set(null)
        holder.readyLatch.countDown()
    }

    override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {
        Debug.d("CustomTabsService is connected")
        // Warmup is requested before the client is published to waiters.
        customTabsClient.warmup(0L)
        holder.client.set(customTabsClient)
        holder.readyLatch.countDown()
    }
}
