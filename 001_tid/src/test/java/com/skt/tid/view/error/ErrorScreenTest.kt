/*
 * Robolectric tests build the two error screens directly and check their texts, their icon and the
 * result each button sets. Each button reports its choice through the result intent's action
 * extra, close or back, which is what WebViewScreenTest plays back to the web view screen.
 */
package com.skt.tid.view.error

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.skt.tid.tid.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ErrorScreenTest {

    @Test
    fun noResponseScreenShowsItsTextsAndIconAndCloseGivesClose() {
        val activity = Robolectric.buildActivity(TidNoResponseActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.error_no_response_title),
            activity.findViewById<TextView>(R.id.tv_error_title)!!.text.toString())
        assertEquals(activity.getString(R.string.error_no_response_message),
            activity.findViewById<TextView>(R.id.tv_error_message)!!.text.toString())
        val icon = activity.findViewById<ImageView>(R.id.iv_error_icon)!!.drawable
        // Compares the resource id the drawable was created from, since two Drawable objects can't
        // be compared directly.
        assertEquals(R.drawable.icon_no_response, shadowOf(icon).createdFromResId)

        activity.findViewById<TextView>(R.id.tv_confirm_button)!!.performClick()
        // The confirm button on the no-response screen returns RESULT_OK with action close.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("close", shadowOf(activity).resultIntent.getStringExtra("action"))
    }

    @Test
    fun networkErrorScreenShowsTheLayoutTextsAndBackGivesBack() {
        val activity = Robolectric.buildActivity(TidNetworkErrorActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.error_network_title),
            activity.findViewById<TextView>(R.id.tv_error_title)!!.text.toString())

        // The back arrow on the network screen sets action back in the result and also finishes
        // the activity.
        activity.findViewById<android.view.View>(R.id.iv_back_button)!!.performClick()
        assertEquals("back", shadowOf(activity).resultIntent.getStringExtra("action"))
        assertEquals(true, activity.isFinishing)
    }
}
