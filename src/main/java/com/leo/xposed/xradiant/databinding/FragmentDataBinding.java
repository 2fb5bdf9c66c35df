/*
 * Inflates fragment_data, requires a RecyclerView with id recyclerView, and keeps only the root
 * CoordinatorLayout.
 */
package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.leo.xposed.xradiant.R;

public final class FragmentDataBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  public FragmentDataBinding(@NonNull CoordinatorLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDataBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.fragment_data, null, false);
    int viewId = R.id.recyclerView;
    // The RecyclerView is not stored. A missing id throws NullPointerException with its resource
    // name, and a root that is not a CoordinatorLayout fails the cast below.
    RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, viewId);
    if (recyclerView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
    }

    return new FragmentDataBinding((CoordinatorLayout) rootView);
  }
}
