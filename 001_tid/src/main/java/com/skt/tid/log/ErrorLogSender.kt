package com.skt.tid.log

import com.skt.tid.utils.Debug

internal class ErrorLogSender(private val events: TidAppEvents) {

    // Sends the stored error logs; stops the sender job when there are none or loading fails.
    suspend fun sendLogs() {
        try {
            val data = events.errorLogManager.selectErrorLog()
            // An empty id list counts as no logs, so the sender job stops instead of sending an
            // empty batch.
            if (data != null && !data.id.isNullOrEmpty()) {
                Debug.d("Total number of logs : ${data.id.size}")
                events.transferLogsToServer(data)
            } else {
                Debug.d("No logs to send.")
                events.destroySenderJob()
            }
        } catch (e: Exception) {
            // Any failure also stops the sender job rather than retrying here.
            Debug.e(e.message)
            events.destroySenderJob()
        }
    }

}
