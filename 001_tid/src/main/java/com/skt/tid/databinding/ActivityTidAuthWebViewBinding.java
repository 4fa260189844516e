/*
 * Inflates the auth web-view layout and keeps its root LinearLayout, close button, tool bar and
 * TidAuthWebView as final fields. The constructor is private, so only inflate builds a binding.
 */
package com.skt.tid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.skt.tid.tid.R;
import com.skt.tid.view.custom.TidAuthWebView;

/**
 * Holds the views of activity_tid_auth_web_view: the tool bar with its close button, and the web
 * view.
 */
public final class ActivityTidAuthWebViewBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView ivCloseBtn;

  @NonNull
  public final LinearLayout layoutToolBar;

  @NonNull
  public final TidAuthWebView webView;

  private ActivityTidAuthWebViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivCloseBtn, @NonNull LinearLayout layoutToolBar,
      @NonNull TidAuthWebView webView) {
    this.rootView = rootView;
    this.ivCloseBtn = ivCloseBtn;
    this.layoutToolBar = layoutToolBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTidAuthWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent without attaching lets the root take its layout params from that parent.
    // Attaching, when asked for, happens in the next step.
    View root = inflater.inflate(R.layout.activity_tid_auth_web_view, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must be non-null, or addView throws a
      // NullPointerException despite @Nullable.
      parent.addView(root);
    }
    // The root must be a LinearLayout for the cast to succeed.
    return new ActivityTidAuthWebViewBinding((LinearLayout) root,
        root.findViewById(R.id.iv_close_btn), root.findViewById(R.id.layout_tool_bar),
        root.findViewById(R.id.web_view));
  }
}
