/*
 * Base activity that draws edge to edge and pads the root view so content stays clear of the
 * system bars and the keyboard. Subclasses supply their layout through initLayout, which runs
 * after the insets listener is installed.
 */
package com.skt.tid.view

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

abstract class InsetsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        initLayout()
    }

    abstract fun initLayout()

    fun enableEdgeToEdge() {
        // Lets content draw behind the system bars, so the padding below is what keeps it visible.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            applyInsetsPadding(view, insets)
        }
    }

    private fun applyInsetsPadding(
        view: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Keyboard height: IME insets on API 30+, otherwise derived from the visible display frame
        val keyboardHeight =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.ime()).bottom
            } else {
                val rect = Rect()
                view.getWindowVisibleDisplayFrame(rect)
                // The visible frame's bottom sits above the keyboard, so its gap to the view
                // height is the keyboard height; for example, 2000 minus 1200 gives 800.
                view.height - rect.bottom
            }
        view.setPadding(
            systemInsets.left,
            systemInsets.top,
            systemInsets.right,
            systemInsets.bottom + keyboardHeight,
        )
        return insets
    }
}
