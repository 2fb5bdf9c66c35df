/*
 * Inflates dialog_list and checks that eight ids exist, from the app bar and the two buttons
 * through to the view flipper, before returning a binding. Only the root ConstraintLayout is
 * stored. The verified views, including the Lottie animation and the BorderRecyclerView, are
 * dropped after their presence check, so callers reach them through getRoot() and their ids. The
 * first missing id breaks out of the labeled block and is reported by resource name in a
 * NullPointerException.
 */
package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.leo.xposed.xradiant.R;

import rikka.widget.borderview.BorderRecyclerView;

public final class DialogListBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Holds only the root; building the binding through this constructor skips every presence check
   * that inflate() performs.
   */
  public DialogListBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogListBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.dialog_list, null, false);
    // viewId tracks the id being checked so the throw after the block can name it; a missing
    // btnOk, for example, leaves viewId set to R.id.btnOk.
    int viewId = R.id.appBar;
    missingId: {
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, viewId);
      if (appBar == null) {
        break missingId;
      }

      viewId = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, viewId);
      if (btnCancel == null) {
        break missingId;
      }

      viewId = R.id.btnOk;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, viewId);
      if (btnOk == null) {
        break missingId;
      }

      viewId = R.id.contentView;
      LinearLayout contentView = ViewBindings.findChildViewById(rootView, viewId);
      if (contentView == null) {
        break missingId;
      }

      viewId = R.id.lottie_animation_view;
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, viewId);
      if (lottieView == null) {
        break missingId;
      }

      viewId = R.id.recycler_view;
      BorderRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, viewId);
      if (recyclerView == null) {
        break missingId;
      }

      viewId = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, viewId);
      if (toolbar == null) {
        break missingId;
      }

      viewId = R.id.view_flipper;
      ViewFlipper viewFlipper = ViewBindings.findChildViewById(rootView, viewId);
      if (viewFlipper == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout.
      return new DialogListBinding((ConstraintLayout) rootView);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
  }
}
