/*
 * Keeps typed references to the views of a progress screen under a constraint layout root: an
 * image, a progress bar and title, description, detail and action text. getRoot returns that root
 * for display.
 */
package com.skt.tid.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ProgressLayoutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView actionView;

  @NonNull
  public final TextView descriptionView;

  @NonNull
  public final TextView detailView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView titleView;

  // The image button is accepted but not kept.
  public ProgressLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView,
      @NonNull ImageButton imageButton, @NonNull ProgressBar progressBar,
      @NonNull TextView actionView, @NonNull TextView descriptionView,
      @NonNull TextView detailView, @NonNull TextView titleView) {
    // Each stored field is final, so the set of views is fixed for the binding's lifetime once
    // constructed.
    this.rootView = rootView;
    this.actionView = actionView;
    this.descriptionView = descriptionView;
    this.detailView = detailView;
    this.imageView = imageView;
    this.progressBar = progressBar;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
