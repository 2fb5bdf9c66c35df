package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.leo.xposed.xradiant.R;

/**
 * Binding for R.layout.layout_data, one row of the data viewer. A row is inflated against its
 * RecyclerView, so besides the one-argument inflate there is the parent form.
 */
public final class LayoutDataBinding implements ViewBinding {
  @NonNull
  public final MaterialCardView rootView;

  @NonNull
  public final TextView dataExplained;

  public LayoutDataBinding(@NonNull MaterialCardView rootView, @NonNull TextView dataExplained) {
    this.rootView = rootView;
    this.dataExplained = dataExplained;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent, the row's layout_* attributes are resolved against it. attachToParent must be
   * false for a RecyclerView row, which the adapter attaches itself.
   */
  @NonNull
  public static LayoutDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View rootView = inflater.inflate(R.layout.layout_data, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    int viewId = R.id.data_explained;
    // With only one lookup, no labeled block is needed. A missing text view throws at once with its
    // resource name.
    TextView dataExplained = ViewBindings.findChildViewById(rootView, viewId);
    if (dataExplained == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
    }

    // The layout root must be a MaterialCardView or this cast throws.
    return new LayoutDataBinding((MaterialCardView) rootView, dataExplained);
  }
}
