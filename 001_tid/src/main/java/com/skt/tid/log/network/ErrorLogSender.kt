/*
 * Sends error-log text as a gzip-compressed JSON POST to a fixed logging endpoint, then tells the
 * request's error log manager which entries to delete based on the reply. sendErrorLog makes the
 * HTTP call synchronously with execute, so it blocks the calling thread for up to the 15-second
 * timeouts. The reply body is parsed into LoggerTransferTask.ResponseData. Only a true success
 * flag passes the request's ids to deleteErrorLogsByList. A false flag or a caught exception
 * passes an empty list with the same result callback.
 */
package com.skt.tid.log.network

import android.content.Context
import com.google.gson.Gson
import com.skt.tid.log.LogRequest
import com.skt.tid.network.client.NetworkClient
import com.skt.tid.network.client.OkHttpCompat
import com.skt.tid.utils.Debug
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.Request
import org.json.JSONException

class ErrorLogSender(val context: Context) {
    val scope = CoroutineScope(Dispatchers.IO)

    companion object {
        val JSON_MEDIA_TYPE = OkHttpCompat.parseMediaType("application/json; charset=utf-8")
        // This is 15 seconds in milliseconds, 15000, and it is used for the connect, read and
        // write timeouts.
        val TIMEOUT_MILLIS: Int = TimeUnit.SECONDS.toMillis(15).toInt()

        // Gzip-compresses the request body
        fun compress(message: ByteArray): ByteArray {
            val transform = ByteArrayOutputStream()
            val compression = GZIPOutputStream(transform)
            // The use block closes the gzip stream, which writes the gzip trailer, so toByteArray
            // must run after the block ends.
            compression.use { stream ->
                stream.write(message)
                stream.flush()
            }
            return transform.toByteArray()
        }
    }

    fun sendErrorLog(errorLog: String, logRequest: LogRequest) {
        // Blank input returns before any deleteErrorLogsByList call, so the result callback is not
        // invoked.
        if (errorLog.isBlank()) {
            return
        }

        val requestURL = "https://log.example/sdk/api/v10/sdk-error-log"

        try {
            Debug.d("requestURL:$requestURL")
            Debug.d("requestData:$errorLog")

            val bodyByteArray = errorLog.toByteArray(Charsets.UTF_8)
            val compressedBody = compress(bodyByteArray) ?: throw IOException("Failed to compress request body")

            val request = Request.Builder()
                .url(requestURL)
                .method("POST", OkHttpCompat.createRequestBody(JSON_MEDIA_TYPE, compressedBody))
                .header("Accept", "application/json; charset=utf-8")
                .header("Content-Type", "application/json; charset=utf-8")
                .header("content-encoding", "gzip")
                .build()

            // newBuilder derives a client from the shared NetworkClient one with these timeouts,
            // and use closes the response after the block.
            NetworkClient.okHttpClient.newBuilder()
                .connectTimeout(TIMEOUT_MILLIS.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MILLIS.toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT_MILLIS.toLong(), TimeUnit.MILLISECONDS)
                .build().newCall(request).execute().use { response ->
                    val responseCode = OkHttpCompat.responseCode(response)

                    // The body of a non-2xx reply is still read, and the status message is used
                    // when there is no body, so either text goes on to JSON parsing.
                    val responseBody = if (responseCode in 200..299) {
                        OkHttpCompat.responseBody(response)?.string()
                    } else {
                        OkHttpCompat.responseBody(response)?.string()
                            ?: OkHttpCompat.responseMessage(response)
                    }
                    Debug.d("response:$responseBody")

                    val gson = Gson()
                    // A reply of {"success":true} yields data.success true. An absent or
                    // unparseable body ends in an exception handled by the catches below.
                    val data =
                        gson.fromJson(responseBody, LoggerTransferTask.ResponseData::class.java)

                    // Only a confirmed success passes convertData.id, so that the sent entries are
                    // deleted.
                    if (data.success) {
                        logRequest.appEvents.errorLogManager.deleteErrorLogsByList(
                            logRequest.convertData.id,
                            logRequest.resultCallback
                        )
                    } else {
                        logRequest.appEvents.errorLogManager.deleteErrorLogsByList(
                            emptyList(),
                            logRequest.resultCallback
                        )
                    }
                }
        } catch (e: IOException) {
            logRequest.appEvents.errorLogManager.deleteErrorLogsByList(
                emptyList(),
                logRequest.resultCallback
            )
        } catch (e: JSONException) {
            logRequest.appEvents.errorLogManager.deleteErrorLogsByList(
                emptyList(),
                logRequest.resultCallback
            )
        } catch (e: Exception) {
            // Any other failure still reports an empty list through the same callback.
            logRequest.appEvents.errorLogManager.deleteErrorLogsByList(
                emptyList(),
                logRequest.resultCallback
            )
        }
    }
}
