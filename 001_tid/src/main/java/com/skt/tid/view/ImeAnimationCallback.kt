/*
 * Tracks keyboard show and hide animations for an EdgeToEdgeActivity and keeps the root padding in
 * step with them. onPrepare raises the activity's imeVisible flag when the keyboard is part of an
 * animation. onProgress pads on every frame while the flag is set. onEnd lowers the flag and
 * reapplies the last insets the listener stored.
 */
package com.skt.tid.view

import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

class ImeAnimationCallback(
    private val activity: EdgeToEdgeActivity
) : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {

    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
            activity.imeVisible = true
        }
    }

    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: List<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat {
        if (activity.imeVisible) {
            EdgeToEdgeActivity.applyImePadding(activity.window.decorView, insets)
        }
        return insets
    }

    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        // The flag is cleared only for animations that include the keyboard, so a bar-only
        // animation does not end keyboard handling.
        if (activity.imeVisible && animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
            activity.imeVisible = false
            activity.lastInsets?.let {
                EdgeToEdgeActivity.applyImePadding(activity.window.decorView, it)
            }
        }
    }
}
