/*
 * Holds the state shared with CustomTabConnection: a weakly held context, the current client and a
 * one-shot latch that waitForClient blocks on.
 */
package com.skt.tid.view.customtab

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import com.skt.tid.utils.Debug
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class CustomTabSessionHolder(context: Context) {
    val contextRef: WeakReference<Context> = WeakReference(context)
    val client: AtomicReference<CustomTabsClient> = AtomicReference()
    val readyLatch: CountDownLatch = CountDownLatch(1)
    var connection: CustomTabConnection? = null

    fun waitForClient(): CustomTabsClient? {
        try {
            // Waits at most one second and then returns client.get() anyway, which is null unless
            // a connection arrived; once counted down, the latch makes later calls return at once.
            val waitResult = readyLatch.await(1, TimeUnit.SECONDS)
            Debug.d("waiting result:$waitResult")
        } catch (e: InterruptedException) {
            Debug.d("Interrupted while waiting for browser connection")
            readyLatch.countDown()
        }
        return client.get()
    }
}
