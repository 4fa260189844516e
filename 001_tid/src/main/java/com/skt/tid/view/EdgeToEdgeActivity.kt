/*
 * Base activity that lays content under the system bars and pads the root view so nothing is
 * hidden. The insets listener stores each new insets value. While the keyboard animates,
 * ImeAnimationCallback applies padding frame by frame; otherwise the listener does. Subclasses
 * build their views in initViews, which runs after edge-to-edge setup.
 */
package com.skt.tid.view

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

abstract class EdgeToEdgeActivity : AppCompatActivity() {

    /**
     * Set by ImeAnimationCallback for the length of a keyboard animation, so the plain insets
     * listener stops padding while it is true.
     */
    var imeVisible = false
    /**
     * Latest insets from the listener, reapplied once a keyboard animation ends.
     */
    var lastInsets: WindowInsetsCompat? = null

    private val insetsCallback = ImeAnimationCallback(this)

    companion object {
        fun applyImePadding(view: View, insets: WindowInsetsCompat) {
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            var bottom = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    // Extra bottom space is the keyboard height minus the bar height, never
                    // negative. For example, with ime 900 and nav 48 the extra is 852, so the
                    // bottom padding is 48 + 852 = 900.
                    val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    val navBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                    (imeBottom - navBottom).coerceAtLeast(0)
                }
                else -> {
                    // Before API 30 the keyboard height is estimated from how far the visible
                    // frame's bottom sits above the view's height.
                    val rect = Rect()
                    view.getWindowVisibleDisplayFrame(rect)
                    val heightDiff = view.height - rect.bottom
                    (heightDiff - insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom).coerceAtLeast(0)
                }
            }
            view.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom + bottom)
        }

        fun onApplyWindowInsets(activity: EdgeToEdgeActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            activity.lastInsets = insets
            if (!activity.imeVisible) {
                applyImePadding(view, insets)
            }
            return insets
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupEdgeToEdge()
        initViews()
    }

    abstract fun initViews()

    private fun setupEdgeToEdge() {
        // Lets the window draw behind the system bars; the padding above then keeps content clear
        // of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) {
                v, insets -> onApplyWindowInsets(this@EdgeToEdgeActivity, v, insets)
        }
        ViewCompat.setWindowInsetsAnimationCallback(window.decorView, insetsCallback)
    }
}
