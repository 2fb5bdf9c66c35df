/*
 * Inflates activity_web, requires a WebView with id webView below the root, and returns a binding
 * that exposes that WebView and the root ConstraintLayout. With only one required view, inflate()
 * throws directly instead of using a labeled block.
 */
package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.leo.xposed.xradiant.R;

public final class ActivityWebBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final WebView webView;

  public ActivityWebBinding(@NonNull ConstraintLayout rootView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.activity_web, null, false);
    int viewId = R.id.webView;
    WebView webView = ViewBindings.findChildViewById(rootView, viewId);
    if (webView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
    }

    // The cast assumes the layout's root is a ConstraintLayout; otherwise ClassCastException is
    // thrown after the WebView check has passed.
    return new ActivityWebBinding((ConstraintLayout) rootView, webView);
  }
}
