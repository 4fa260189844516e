/*
 * Back-press handler for the network error screen: instead of normal back navigation, it returns
 * RESULT_OK with an "action" extra of "back" and closes the activity.
 */
package com.skt.tid.view.error;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.OnBackPressedCallback;

public final class NetworkErrorBackPressCallback extends OnBackPressedCallback {
    public final TidNetworkErrorActivity activity;


    public NetworkErrorBackPressCallback(TidNetworkErrorActivity activity) {
        // Enabled from construction, so back presses are intercepted at once.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("action", "back");
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
