/*
 * Inflates float_app_scale and returns a binding around its root ConstraintLayout after confirming
 * that five ids exist: ivClose, ivScale, ivTips, recyclerView and rlContent. The checked views
 * include the project's ScaleImage and CircleImageView widgets. None of them is kept, so callers
 * reach them by id from getRoot().
 */
package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.leo.xposed.xradiant.R;
import com.leo.xposed.xradiant.ui.widget.ScaleImage;
import com.leo.xposed.xradiant.ui.widget.image.CircleImageView;

import rikka.widget.borderview.BorderRecyclerView;

public final class FloatAppScaleBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  public FloatAppScaleBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatAppScaleBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.float_app_scale, null, false);
    int viewId = R.id.ivClose;
    missingId: {
      ImageView ivClose = ViewBindings.findChildViewById(rootView, viewId);
      if (ivClose == null) {
        break missingId;
      }

      viewId = R.id.ivScale;
      // Assignment casts the found view to ScaleImage, so an ivScale element of another class
      // fails with ClassCastException rather than the missing-id error.
      ScaleImage ivScale = ViewBindings.findChildViewById(rootView, viewId);
      if (ivScale == null) {
        break missingId;
      }

      viewId = R.id.ivTips;
      CircleImageView ivTips = ViewBindings.findChildViewById(rootView, viewId);
      if (ivTips == null) {
        break missingId;
      }

      viewId = R.id.recyclerView;
      BorderRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, viewId);
      if (recyclerView == null) {
        break missingId;
      }

      viewId = R.id.rlContent;
      RelativeLayout rlContent = ViewBindings.findChildViewById(rootView, viewId);
      if (rlContent == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout.
      return new FloatAppScaleBinding((ConstraintLayout) rootView);
    }
    // Reached only through a break, with viewId holding the first id whose lookup returned null.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
  }
}
