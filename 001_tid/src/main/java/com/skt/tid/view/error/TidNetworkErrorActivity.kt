/*
 * Shows a network error screen and reports the user's choice back to the caller as an activity
 * result. initViews inflates the layout by hand, binds its five required child views into
 * ActivityNetworkErrorBinding, and wires the back button to a "back" result and the confirm button
 * to a "close" result. The system back press goes to NetworkErrorBackPressCallback. Subclasses
 * override initViews, call super first, then change the texts through binding.
 */
package com.skt.tid.view.error

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.skt.tid.databinding.ActivityNetworkErrorBinding
import com.skt.tid.tid.R
import com.skt.tid.view.EdgeToEdgeActivity

open class TidNetworkErrorActivity : EdgeToEdgeActivity() {

    companion object {
        /**
         * Exposed to Java as a plain static field; nothing in this class reads it.
         */
        @JvmField
        var requestCode: Int = 0

        /**
         * Both handlers return RESULT_OK, so the caller can tell them apart only by the "action"
         * extra.
         */
        private fun onBackButtonClick(activity: TidNetworkErrorActivity, view: View) {
            Intent().also {
                it.putExtra("action", "back")
                activity.setResult(Activity.RESULT_OK, it)
                activity.finish()
            }
        }

        private fun onCloseButtonClick(activity: TidNetworkErrorActivity, view: View) {
            Intent().also {
                it.putExtra("action", "close")
                activity.setResult(Activity.RESULT_OK, it)
                activity.finish()
            }
        }
    }

    private val backPressCallback = NetworkErrorBackPressCallback(this)

    /**
     * Assigned only in initViews, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var binding: ActivityNetworkErrorBinding
        private set

    override fun initViews() {
        val cl: ConstraintLayout = layoutInflater.inflate(R.layout.activity_network_error, null, false) as ConstraintLayout

        // Finds a required child view and fails with its resource name when it is missing.
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(cl, id)
                ?: throw NullPointerException("Missing required view with ID: " + cl.resources.getResourceName(id))

        val backButton: ImageButton = requireChild(R.id.iv_back_button)
        val errorIcon: ImageView = requireChild(R.id.iv_error_icon)
        val confirmButton: TextView = requireChild(R.id.tv_confirm_button)
        val errorMessage: TextView = requireChild(R.id.tv_error_message)
        val errorTitle: TextView = requireChild(R.id.tv_error_title)

        binding = ActivityNetworkErrorBinding(
            cl,
            backButton,
            errorIcon,
            confirmButton,
            errorMessage,
            errorTitle
        )

        setContentView(binding.root)

        binding.backButton.setOnClickListener { onBackButtonClick(this, it) }
        binding.confirmButton.setOnClickListener { onCloseButtonClick(this, it) }

        // Registering with this activity as lifecycle owner ties the callback to the activity's
        // lifetime.
        onBackPressedDispatcher.addCallback(this, backPressCallback)
    }
}
