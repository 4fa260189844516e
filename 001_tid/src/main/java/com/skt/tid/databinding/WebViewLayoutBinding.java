/*
 * References the views of a web view screen: a linear layout root holding an image, an inner
 * linear layout and the authentication web view. getRoot returns the outer root.
 */
package com.skt.tid.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.skt.tid.view.custom.TidAuthWebView;

public final class WebViewLayoutBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  /**
   * Inner container, kept separate from rootView although both are linear layouts.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TidAuthWebView webView;

  public WebViewLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageView,
      @NonNull LinearLayout layout, @NonNull TidAuthWebView webView) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.layout = layout;
    this.webView = webView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
