/*
 * Uploads an error-log payload with an HTTP POST and a gzip-compressed JSON body, then tells the
 * owning task's error log manager which logs to delete. sendErrorLogAsync runs sendErrorLog in a
 * coroutine scope that each instance holds on the IO dispatcher. sendErrorLog opens the
 * connection, writes the body through writeRequestBody, reads the reply with readStream
 * and parses it with Gson. Every outcome ends in a deleteErrorLogsByList call with task.resultCallback: a
 * success reply, a failure reply, or an I/O or JSON error.
 */
package com.skt.tid.log.network

import android.content.Context

import com.google.gson.Gson
import com.skt.tid.log.LogRequest
import com.skt.tid.network.AuthRepository
import com.skt.tid.log.utils.readStream
import com.skt.tid.utils.SdkMonitor

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException

class ErrorLogUploader(private val context: Context) {
    /**
     * Each async send starts its own job on the IO dispatcher, so the blocking network calls stay
     * off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    companion object {
        // This is 15 seconds as milliseconds (15000), used for both the connect timeout and the
        // read timeout.
        private val timeoutMillis = TimeUnit.SECONDS.toMillis(15)
    }


    fun sendErrorLogAsync(requestData: String, task: LogRequest) {
        scope.launch {
            sendErrorLog(requestData, task)
        }
    }

    /**
     * This call blocks on network I/O, so run it off the main thread or go through
     * sendErrorLogAsync.
     */
    fun sendErrorLog(requestData: String, task: LogRequest) {
        // 빈 데이터면 업로드하지 않음
        if (requestData.isBlank()) {
            return
        }

        var inputStream: InputStream? = null

        // tid.server.url 시스템 속성이 있으면 그 서버(테스트용 대체 서버)로 보낸다.
        val url = (System.getProperty(AuthRepository.SERVER_URL_PROPERTY) ?: "https://errorlog.example") + "/sdk/api/v10/sdk-error-log"
        try {
            val requestURL = URL(url)
            val conn = requestURL.openConnection() as HttpURLConnection
            SdkMonitor.d( "requestURL:$requestURL")
            conn.connectTimeout = timeoutMillis.toInt()
            conn.readTimeout = timeoutMillis.toInt()
            conn.requestMethod = "POST"
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json; charset=utf-8")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("content-encoding", "gzip")
            conn.useCaches = false
            conn.doOutput = true

            SdkMonitor.d("requestData:$requestData")

            val requestDataBytes = requestData.toByteArray(Charsets.UTF_8)
            val compressedData = gzipCompress(requestDataBytes)
            if (compressedData != null) {
                // Fixed-length streaming needs the exact compressed size before any bytes are
                // written. For example, a body that compresses to 900 bytes sends a Content-Length
                // of 900.
                conn.setFixedLengthStreamingMode(compressedData.size)

                writeRequestBody(conn, compressedData)
            }

            // Reading responseCode completes the request. A 2xx code reads the normal stream and
            // any other code reads the error stream, so an error reply's body is still parsed.
            val responseCode = conn.responseCode
            inputStream = if (responseCode !in 200..299) {
                conn.errorStream
            } else {
                conn.inputStream
            }


            val receivedData = readStream(inputStream)
            SdkMonitor.d("response:$receivedData")

            // Any failure while parsing the response or deleting logs is treated as an I/O failure
            runCatching {
                val gsonResponse = Gson().fromJson(receivedData, LoggerTransferTask.ResponseData::class.java)
                // A reply with success true passes the record's id along with logList. Any other
                // reply passes an empty list with logList.
                if (gsonResponse.success) {
                    task.appEvents.errorLogManager.deleteErrorLogsByList(task.convertData.id, task.resultCallback)
                } else {
                    task.appEvents.errorLogManager.deleteErrorLogsByList(emptyList(), task.resultCallback)
                }
            }.exceptionOrNull()?.let { throw IOException(it) }
        } catch (e: IOException) {
            task.appEvents.errorLogManager.deleteErrorLogsByList(emptyList(), task.resultCallback)
        } catch (e: JSONException) {
            task.appEvents.errorLogManager.deleteErrorLogsByList(emptyList(), task.resultCallback)
        } finally {
            // Only the response stream is closed here, and an error while closing it is ignored.
            try {
                if (inputStream != null) {
                    inputStream.close()
                }
            } catch (e: IOException) {
            }
        }
    }


    private fun writeRequestBody(conn: HttpURLConnection, requestData: ByteArray) {
        conn.outputStream.use { outputStream ->
            outputStream.write(requestData)
            outputStream.flush()
        }
    }

    /**
     * Closing the GZIP stream writes its trailer, so toByteArray is called only after close.
     * Setting the variable to null stops finally from closing it a second time.
     */
    private fun gzipCompress(data: ByteArray): ByteArray? {
        var gzipOutputStream: GZIPOutputStream? = null
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
            gzipOutputStream.write(data)
            gzipOutputStream.flush()
            gzipOutputStream.close()
            gzipOutputStream = null
            return byteArrayOutputStream.toByteArray()
        } finally {
            // Close quietly if writing failed before the stream was closed
            runCatching { gzipOutputStream?.close() }
        }
    }
}
