package com.skt.tid.view.error;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.OnBackPressedCallback;

import kotlin.Unit;

/**
 * Enabled from construction, so it takes over back presses.
 */
public final class NetworkErrorBackCallback extends OnBackPressedCallback {
    public final TidNetworkErrorActivity activity;

    public NetworkErrorBackCallback(TidNetworkErrorActivity mErrorActivity) {
        super(true);
        this.activity = mErrorActivity;
    }

    /**
     * Finishes with result -1 (RESULT_OK) and action "back", letting the caller tell a back press
     * apart.
     */
    @Override
    public void handleOnBackPressed() {
        Activity activity1 = activity;
        int invoke = TidNetworkErrorActivity.requestCode;
        Intent backIntent = new Intent();
        backIntent.putExtra("action", "back");
        Unit unit = Unit.INSTANCE;
        Intent intent = backIntent;
        activity1.setResult(-1, intent);
        activity1.finish();
    }
}
