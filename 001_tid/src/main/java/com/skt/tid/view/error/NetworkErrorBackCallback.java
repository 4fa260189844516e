package com.skt.tid.view.error;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.OnBackPressedCallback;

/**
 * Enabled from construction, so it takes over back presses.
 */
public final class NetworkErrorBackCallback extends OnBackPressedCallback {
    public final TidNetworkErrorActivity activity;

    public NetworkErrorBackCallback(TidNetworkErrorActivity activity) {
        super(true);
        this.activity = activity;
    }

    /**
     * Finishes with RESULT_OK and action "back", letting the caller tell a back press
     * apart.
     */
    @Override
    public void handleOnBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("action", "back");
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
