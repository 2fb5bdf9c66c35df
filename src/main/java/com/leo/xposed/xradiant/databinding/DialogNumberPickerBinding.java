/*
 * Inflates dialog_number_picker, requires a NumberPicker with id number_picker below the root
 * FrameLayout, and keeps only that root.
 */
package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.leo.xposed.xradiant.R;

public final class DialogNumberPickerBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  public DialogNumberPickerBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNumberPickerBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.dialog_number_picker, null, false);
    int viewId = R.id.number_picker;
    // The picker is looked up only to prove it exists, and the binding keeps no reference to it.
    NumberPicker numberPicker = ViewBindings.findChildViewById(rootView, viewId);
    if (numberPicker == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
    }

    // The cast requires the layout's root to be a FrameLayout.
    return new DialogNumberPickerBinding((FrameLayout) rootView);
  }
}
