/*
 * Downloads an image off the main thread and shows it in the given view, leaving the view
 * unchanged if the download yields null.
 */
package com.skt.tid.view

import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageLoadJob(private val imageView: ImageView, private val url: String) {
    suspend fun execute() {
        val bitmap = withContext(Dispatchers.IO) {
            BitmapDownloadJob(url).download()
        }
        // This resumes on the caller's context, so execute must run in a main-thread coroutine to
        // touch the view.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
            imageView.visibility = View.VISIBLE
        }
    }
}
