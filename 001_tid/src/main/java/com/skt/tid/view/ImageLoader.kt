/*
 * Downloads the bitmap on the IO dispatcher, then shows it in the image view back on the caller's
 * context.
 */
package com.skt.tid.view

import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageLoader(private val imageView: ImageView
                  , private val url: String) {

    suspend fun load(){
        val resource = withContext(Dispatchers.IO) {
            BitmapDownloader(url).download()
        }
        // If the download failed, the view keeps its current image and visibility.
        resource?.let {
            imageView.setImageBitmap(it)
            imageView.visibility = View.VISIBLE
        }
    }
}
