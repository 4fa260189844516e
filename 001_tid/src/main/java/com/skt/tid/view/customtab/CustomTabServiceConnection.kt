/*
 * Receives Custom Tabs service callbacks and publishes them into the shared holder. On connect it
 * warms up the browser and stores the client, and on disconnect it clears the client. Both release
 * the latch that awaitClient waits on.
 */
package com.skt.tid.view.customtab

import android.content.ComponentName
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.skt.tid.utils.SdkMonitor

internal class CustomTabServiceConnection(private val holder: CustomTabsConnectionHolder) : CustomTabsServiceConnection() {

    override fun onServiceDisconnected(componentName: ComponentName) {
        SdkMonitor.d("CustomTabsService is disconnected")
        holder.clientRef.set(null)
        holder.connectLatch.countDown()
    }

    override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {
        SdkMonitor.d("CustomTabsService is connected")
        customTabsClient.warmup(0L)
        holder.clientRef.set(customTabsClient)
        holder.connectLatch.countDown()
    }
}
