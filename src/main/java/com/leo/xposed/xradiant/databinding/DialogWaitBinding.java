/*
 * Inflates dialog_wait, confirms that the pb and tv_msg ids exist beneath the root, and returns a
 * binding that holds only the root ConstraintLayout.
 */
package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.leo.xposed.xradiant.R;

public final class DialogWaitBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  public DialogWaitBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWaitBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.dialog_wait, null, false);
    // There are two checks in sequence, so if both ids are absent the exception names pb, because
    // it is checked first.
    int viewId = R.id.pb;
    missingId: {
      ProgressBar pb = ViewBindings.findChildViewById(rootView, viewId);
      if (pb == null) {
        break missingId;
      }

      viewId = R.id.tv_msg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, viewId);
      if (tvMsg == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout.
      return new DialogWaitBinding((ConstraintLayout) rootView);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
  }
}
