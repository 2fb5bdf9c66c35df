/*
 * Inflates dialog_privacy_policy and returns a binding that exposes only its root
 * ConstraintLayout. inflate() requires the accept and reject buttons, the scroll view and both
 * text views. It checks them in that order and names the first absent id in a
 * NullPointerException.
 */
package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.leo.xposed.xradiant.R;

public final class DialogPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  public DialogPrivacyPolicyBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.dialog_privacy_policy, null, false);
    // The check order is btn_accept, btn_reject, scrollView, tv_privacy_policy, tv_title. If
    // several are missing, only the first in this order is reported.
    int viewId = R.id.btn_accept;
    missingId: {
      Button btnAccept = ViewBindings.findChildViewById(rootView, viewId);
      if (btnAccept == null) {
        break missingId;
      }

      viewId = R.id.btn_reject;
      Button btnReject = ViewBindings.findChildViewById(rootView, viewId);
      if (btnReject == null) {
        break missingId;
      }

      viewId = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, viewId);
      if (scrollView == null) {
        break missingId;
      }

      viewId = R.id.tv_privacy_policy;
      TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, viewId);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      viewId = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, viewId);
      if (tvTitle == null) {
        break missingId;
      }

      // None of the five checked views is passed on; the cast requires the root to be a
      // ConstraintLayout.
      return new DialogPrivacyPolicyBinding((ConstraintLayout) rootView);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
  }
}
