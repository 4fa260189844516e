/*
 * Holds direct references to the views of a header layout, so callers reach them without lookups:
 * a constraint layout root with title, description and action text, an image and an image button.
 * getRoot exposes that root.
 */
package com.skt.tid.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class HeaderLayoutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView actionView;

  @NonNull
  public final TextView descriptionView;

  @NonNull
  public final ImageButton imageButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView titleView;

  /**
   * The constructor takes its arguments in a different order than the fields are declared, image
   * views first and then text views, so callers must pass them in this order.
   */
  public HeaderLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton imageButton,
      @NonNull ImageView imageView, @NonNull TextView actionView,
      @NonNull TextView descriptionView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.actionView = actionView;
    this.descriptionView = descriptionView;
    this.imageButton = imageButton;
    this.imageView = imageView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
