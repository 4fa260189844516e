/*
 * Shared state between CustomTabManager, which binds and unbinds, and CustomTabServiceConnection,
 * which reports the connection. The context is held weakly, the client is set atomically from
 * callbacks, and a one-shot latch lets awaitClient block briefly until the first connect,
 * disconnect or failed bind.
 */
package com.skt.tid.view.customtab

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import com.skt.tid.utils.SdkMonitor
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class CustomTabsConnectionHolder(context: Context) {
    val contextRef: WeakReference<Context> = WeakReference(context)
    val clientRef: AtomicReference<CustomTabsClient?> = AtomicReference<CustomTabsClient?>()
    /**
     * Count of one, so after the first countDown every later await returns at once.
     */
    val connectLatch: CountDownLatch = CountDownLatch(1)

    var connection: CustomTabServiceConnection? = null

    fun awaitClient(): CustomTabsClient? {
        try {
            // Waits at most one second; a false result means a timeout, and the client may then be
            // null.
            SdkMonitor.d("waiting result:${connectLatch.await(1, TimeUnit.SECONDS)}")
        } catch (ex: InterruptedException) {
            SdkMonitor.d("Interrupted while waiting for browser connection")
            // Releasing the latch on interrupt means later callers do not wait again.
            connectLatch.countDown()
        }
        return clientRef.get()
    }
}
