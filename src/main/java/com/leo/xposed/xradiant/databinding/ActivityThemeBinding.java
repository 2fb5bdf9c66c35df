/*
 * Inflates activity_theme and exposes its app bar, click view and toolbar, along with the root
 * CoordinatorLayout, as final fields. inflate() checks five ids in order inside a labeled block
 * and throws NullPointerException naming the first absent one. settings_container and
 * toolbar_layout must exist, but the binding does not keep them.
 */
package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.leo.xposed.xradiant.R;

public final class ActivityThemeBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final View clickView;

  @NonNull
  public final MaterialToolbar toolbar;

  public ActivityThemeBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull View clickView, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.clickView = clickView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityThemeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent, so the caller decides where the returned root is attached.
    View rootView = inflater.inflate(R.layout.activity_theme, null, false);
    // This layout's app bar id is app_bar, while ActivityTaskBinding looks up appBar; both fill a
    // field named appBar.
    int viewId = R.id.app_bar;
    missingId: {
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, viewId);
      if (appBar == null) {
        break missingId;
      }

      viewId = R.id.click_view;
      View clickView = ViewBindings.findChildViewById(rootView, viewId);
      if (clickView == null) {
        break missingId;
      }

      // The FragmentContainerView must be present, yet no field refers to it, so callers that need
      // it must look it up by id.
      viewId = R.id.settings_container;
      FragmentContainerView settingsContainer = ViewBindings.findChildViewById(rootView, viewId);
      if (settingsContainer == null) {
        break missingId;
      }

      viewId = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, viewId);
      if (toolbar == null) {
        break missingId;
      }

      viewId = R.id.toolbar_layout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, viewId);
      if (toolbarLayout == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a CoordinatorLayout.
      return new ActivityThemeBinding((CoordinatorLayout) rootView, appBar, clickView, toolbar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
  }
}
