/*
 * Fetches an image with an HTTP GET and decodes it into a Bitmap, following redirects, with
 * five-second connect and read limits.
 */
package com.skt.tid.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

class BitmapDownloadJob(private val url: String) {
    // Any failure while connecting or decoding yields null
    fun download(): Bitmap? = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.instanceFollowRedirects = true
        connection.requestMethod = "GET"
        try {
            connection.inputStream.use {
                BitmapFactory.decodeStream(it)
            }
        } finally {
            // This runs even when decoding throws, so the connection is released before
            // runCatching turns the exception into null.
            connection.disconnect()
        }
    }.getOrNull()
}
