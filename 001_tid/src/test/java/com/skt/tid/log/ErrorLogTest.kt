/*
 * Checks the error-log pipeline against the test server. sendErrorLog and TidAppEvents store
 * entries as JSON rows in error_table through ErrorLogManager, and sendLogSilently uploads them
 * and deletes them once the server accepts. rows counts the table directly, and uploaded reads
 * what the server received. The test that points the server URL property elsewhere restores it in
 * finally, because later tests read that property too.
 */
package com.skt.tid.log

import android.app.Application
import com.skt.tid.TidAuthLib
import com.skt.tid.log.repository.ErrorLogManager
import com.skt.tid.network.AuthRepository
import com.skt.tid.support.TestHost
import com.skt.tid.support.awaitUntil
import com.skt.tid.support.freshApp
import com.skt.tid.utils.sendErrorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorLogTest {
    private lateinit var app: Application
    private lateinit var server: String

    @Before
    fun setUp() {
        app = freshApp()
        server = TestHost.setUp()
    }

    /**
     * Opens the SDK's own database helper and counts rows, so each check sees what is stored
     * rather than what was sent.
     */
    private fun rows(): Int = ErrorLogManager.DatabaseHelper(app).readableDatabase.use { db ->
        db.rawQuery("SELECT COUNT(*) FROM error_table", null).use { it.moveToFirst(); it.getInt(0) }
    }

    private fun uploaded() = TestHost.call("GET", "/stub/error-logs").second

    @Test
    fun anErrorIsStoredUploadedAndThenDeleted() {
        TidAuthLib.initSDK(app, "CLIENT01")
        // The message, request params, endpoint and code 1302 are recorded; the upload is
        // recognised by its message and by the client id that initSDK set.
        sendErrorLog(app, IllegalStateException("token endpoint failed"), "grant_type=refresh_token", "/oidc/v20/token", "1302")
        awaitUntil { uploaded().contains("token endpoint failed") }
        awaitUntil { rows() == 0 }
        assertTrue(uploaded().contains("CLIENT01"))
    }

    @Test
    fun aRefusedUploadKeepsTheRowsAndTheTableKeepsAtMostAHundred() {
        TidAuthLib.initSDK(app, "CLIENT01")
        // Port 1 on localhost refuses connections, so every upload inside this block fails.
        System.setProperty(AuthRepository.SERVER_URL_PROPERTY, "https://127.0.0.1:1")
        try {
            val events = TidAppEvents(app)
            val entry = TidAppEvents.Builder(app, "1302", "01").clientInfo("CLIENT01", "app", false, false).build()
            // 105 inserts leave 100 rows, the table's limit.
            runBlocking { repeat(105) { events.errorLogManager.insertErrorLog(com.skt.tid.log.utils.toJson(entry)!!) } }
            assertEquals(100, rows())
            events.sendLogSilently()
            // The fixed sleep gives the failing send time to end, and the rows must survive it.
            Thread.sleep(1500)
            assertEquals(100, rows())
        } finally {
            System.setProperty(AuthRepository.SERVER_URL_PROPERTY, server)
        }
        // the next send goes through and empties the table
        TidAppEvents(app).sendLogSilently()
        // Waits longer than the 10-second default for the retried upload to empty the table.
        awaitUntil(20) { rows() == 0 }
    }

    @Test
    fun aSendThatFoundTheTableEmptyLetsTheNextOneUpload() {
        // no send of an earlier test still running
        val senderLogJob = TidAppEvents::class.java.getDeclaredField("senderLogJob").apply { isAccessible = true }
        // senderLogJob is a static field holding the running send, and null means none is running.
        awaitUntil { senderLogJob.get(null) == null }
        // a job that runs at once, finds nothing to send and ends before launch returns
        val events = TidAppEvents(app, Dispatchers.Unconfined)
        // With the Unconfined dispatcher the send runs and ends inside this call; the row inserted
        // after it must still go up with the upload that follows initSDK.
        events.sendLogSilently()
        val entry = TidAppEvents.Builder(app, "1302", "01").errorMessage("after an empty send").clientInfo("CLIENT01", "app", false, false).build()
        runBlocking { events.errorLogManager.insertErrorLog(com.skt.tid.log.utils.toJson(entry)!!) }
        TidAuthLib.initSDK(app, "CLIENT01")
        awaitUntil { uploaded().contains("after an empty send") }
        awaitUntil { rows() == 0 }
    }

    @Test
    fun withoutAClientIdNothingIsRecorded() {
        // Without initSDK there is no client id and nothing is stored; the sleep leaves time for
        // any background insert before counting.
        sendErrorLog(app, IllegalStateException("no client"), null, null, "1302")
        Thread.sleep(500)
        assertEquals(0, rows())
    }
}
