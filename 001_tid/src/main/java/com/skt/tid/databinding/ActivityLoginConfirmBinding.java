/*
 * Inflates the confirm-screen layout once and keeps direct references to the root and its seven
 * child views, so callers read them without repeated lookups. The constructor is private, so
 * inflate is the only way to build a binding, and getRoot hands back the top-level
 * ConstraintLayout.
 */
package com.skt.tid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.skt.tid.tid.R;

/**
 * Holds the views of activity_login_confirm, the provider confirm screen.
 */
public final class ActivityLoginConfirmBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivChannelIcon;

  @NonNull
  public final ImageButton ivCloseButton;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final TextView tvCancelButton;

  @NonNull
  public final TextView tvConfirmButton;

  @NonNull
  public final TextView tvConfirmDescription;

  @NonNull
  public final TextView tvConfirmMessage;

  private ActivityLoginConfirmBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivChannelIcon, @NonNull ImageButton ivCloseButton,
      @NonNull ProgressBar progressLoading, @NonNull TextView tvCancelButton,
      @NonNull TextView tvConfirmButton, @NonNull TextView tvConfirmDescription,
      @NonNull TextView tvConfirmMessage) {
    this.rootView = rootView;
    this.ivChannelIcon = ivChannelIcon;
    this.ivCloseButton = ivCloseButton;
    this.progressLoading = progressLoading;
    this.tvCancelButton = tvCancelButton;
    this.tvConfirmButton = tvConfirmButton;
    this.tvConfirmDescription = tvConfirmDescription;
    this.tvConfirmMessage = tvConfirmMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // The layout is inflated with no parent and is not attached, so the caller must place the view
    // returned by getRoot itself.
    View root = inflater.inflate(R.layout.activity_login_confirm, null, false);
    // The root must be a ConstraintLayout or the cast throws ClassCastException. Each view is
    // found by id with no null check, so every id must exist in the layout.
    return new ActivityLoginConfirmBinding((ConstraintLayout) root,
        root.findViewById(R.id.iv_channel_icon), root.findViewById(R.id.iv_close_button),
        root.findViewById(R.id.progress_loading), root.findViewById(R.id.tv_cancel_button),
        root.findViewById(R.id.tv_confirm_button), root.findViewById(R.id.tv_confirm_description),
        root.findViewById(R.id.tv_confirm_message));
  }
}
