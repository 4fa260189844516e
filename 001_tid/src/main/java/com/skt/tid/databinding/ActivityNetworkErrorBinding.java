/*
 * Holds the root plus five child views, all passed in through the public constructor, since this
 * class has no inflate method. getRoot returns the ConstraintLayout it was given.
 */
package com.skt.tid.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the views of activity_network_error. TidNetworkErrorActivity looks the views up and builds
 * it, and TidNoResponseActivity sets its own texts and icon on it.
 */
public final class ActivityNetworkErrorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageView errorIcon;

  @NonNull
  public final TextView confirmButton;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView errorTitle;

  /**
   * Takes every view ready-made, so the caller must inflate activity_network_error and find each
   * view first. Nothing here checks the arguments for null.
   */
  public ActivityNetworkErrorBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull ImageView errorIcon,
      @NonNull TextView confirmButton, @NonNull TextView errorMessage,
      @NonNull TextView errorTitle) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.errorIcon = errorIcon;
    this.confirmButton = confirmButton;
    this.errorMessage = errorMessage;
    this.errorTitle = errorTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
