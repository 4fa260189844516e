/*
 * Downloads an image with HTTP GET and decodes it into a Bitmap, returning null on any failure.
 */
package com.skt.tid.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

class BitmapDownloader(private val url: String) {

    fun download(): Bitmap? {
        // runCatching turns any exception, including a connect or read timeout after 5 seconds,
        // into a null result.
        return runCatching {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
            try {
                connection.inputStream.use(BitmapFactory::decodeStream)
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }
}
