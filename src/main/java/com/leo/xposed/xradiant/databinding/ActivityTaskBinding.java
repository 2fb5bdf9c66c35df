/*
 * Inflates the activity_task layout and keeps typed references to its views in final fields, so
 * callers need no id lookups of their own. inflate() builds the tree without a parent and then
 * checks 33 ids in a fixed order inside a labeled block. The first lookup that returns null breaks
 * out of the block, and the id left in viewId names that view in a NullPointerException. When
 * every lookup succeeds, the root and 19 of the found views go to the constructor. The row
 * containers, the text-input wrappers and toolbar_layout are only checked for presence, and
 * getRoot() returns the root CoordinatorLayout.
 */
package com.leo.xposed.xradiant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.leo.xposed.xradiant.R;

import me.zhanghai.android.fastscroll.FastScrollNestedScrollView;

public final class ActivityTaskBinding implements ViewBinding {
  /**
   * Root of the inflated tree; inflate() casts it to CoordinatorLayout, so the layout's top
   * element must be that class or a subclass.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final TextInputEditText callback;

  /**
   * Held only as a plain View, so callers get no widget-specific methods from it; its id is
   * click_view, not the camel-case form most siblings use.
   */
  @NonNull
  public final View clickView;

  @NonNull
  public final TextInputEditText cron;

  @NonNull
  public final TextInputEditText data;

  @NonNull
  public final LinearLayout dataContainer;

  /**
   * deleteTask, post and submitTask are the three MaterialButtons this binding keeps.
   */
  @NonNull
  public final MaterialButton deleteTask;

  @NonNull
  public final TextInputEditText description;

  @NonNull
  public final TextInputEditText exeCount;

  @NonNull
  public final TextInputEditText method;

  @NonNull
  public final TextInputEditText name;

  @NonNull
  public final MaterialButton post;

  /**
   * result is held as a plain TextView, while the other text fields kept here are
   * TextInputEditText or MaterialAutoCompleteTextView.
   */
  @NonNull
  public final TextView result;

  /**
   * The layout element must be this fast-scroll nested scroll view class or a subclass; otherwise
   * the assignment in inflate() fails with ClassCastException.
   */
  @NonNull
  public final FastScrollNestedScrollView scrollView;

  /**
   * state and type are MaterialAutoCompleteTextView fields, unlike the TextInputEditText inputs
   * declared above them.
   */
  @NonNull
  public final MaterialAutoCompleteTextView state;

  @NonNull
  public final MaterialButton submitTask;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialAutoCompleteTextView type;

  public ActivityTaskBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull LinearLayout bottomContainer,
      @NonNull TextInputEditText callback, @NonNull View clickView, @NonNull TextInputEditText cron,
      @NonNull TextInputEditText data, @NonNull LinearLayout dataContainer,
      @NonNull MaterialButton deleteTask,
      @NonNull TextInputEditText description, @NonNull TextInputEditText exeCount,
      @NonNull TextInputEditText method, @NonNull TextInputEditText name,
      @NonNull MaterialButton post, @NonNull TextView result,
      @NonNull FastScrollNestedScrollView scrollView, @NonNull MaterialAutoCompleteTextView state,
      @NonNull MaterialButton submitTask, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialAutoCompleteTextView type) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.bottomContainer = bottomContainer;
    this.callback = callback;
    this.clickView = clickView;
    this.cron = cron;
    this.data = data;
    this.dataContainer = dataContainer;
    this.deleteTask = deleteTask;
    this.description = description;
    this.exeCount = exeCount;
    this.method = method;
    this.name = name;
    this.post = post;
    this.result = result;
    this.scrollView = scrollView;
    this.state = state;
    this.submitTask = submitTask;
    this.toolbar = toolbar;
    this.type = type;
  }

  /**
   * Meets the ViewBinding contract by returning the same object as the rootView field, typed as
   * View.
   */
  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /**
   * Any error raised while inflating the layout propagates unchanged. A successful inflation still
   * ends in NullPointerException if any of the 33 ids checked below is absent from the tree.
   */
  @NonNull
  public static ActivityTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToRoot false returns the layout's top element detached, so its
    // layout parameters are not resolved against any parent here.
    View rootView = inflater.inflate(R.layout.activity_task, null, false);
    // viewId is updated before each lookup so that, after a break, it still holds the id that
    // failed. For example, if cron is absent the block exits with viewId equal to R.id.cron.
    int viewId = R.id.appBar;
    // The labeled block lets each failed lookup jump straight to the single throw below, skipping
    // the constructor call.
    missingId: {
      // findChildViewById searches the root's descendants, and assignment casts the result to the
      // declared type. A view with the right id but an incompatible class raises
      // ClassCastException instead of the missing-id error.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, viewId);
      if (appBar == null) {
        break missingId;
      }

      viewId = R.id.bottomContainer;
      LinearLayout bottomContainer = ViewBindings.findChildViewById(rootView, viewId);
      if (bottomContainer == null) {
        break missingId;
      }

      viewId = R.id.callback;
      TextInputEditText callback = ViewBindings.findChildViewById(rootView, viewId);
      if (callback == null) {
        break missingId;
      }

      viewId = R.id.click_view;
      View clickView = ViewBindings.findChildViewById(rootView, viewId);
      if (clickView == null) {
        break missingId;
      }

      viewId = R.id.cron;
      TextInputEditText cron = ViewBindings.findChildViewById(rootView, viewId);
      if (cron == null) {
        break missingId;
      }

      viewId = R.id.data;
      TextInputEditText data = ViewBindings.findChildViewById(rootView, viewId);
      if (data == null) {
        break missingId;
      }

      viewId = R.id.dataContainer;
      LinearLayout dataContainer = ViewBindings.findChildViewById(rootView, viewId);
      if (dataContainer == null) {
        break missingId;
      }

      viewId = R.id.deleteTask;
      MaterialButton deleteTask = ViewBindings.findChildViewById(rootView, viewId);
      if (deleteTask == null) {
        break missingId;
      }

      viewId = R.id.description;
      TextInputEditText description = ViewBindings.findChildViewById(rootView, viewId);
      if (description == null) {
        break missingId;
      }

      viewId = R.id.exeCount;
      TextInputEditText exeCount = ViewBindings.findChildViewById(rootView, viewId);
      if (exeCount == null) {
        break missingId;
      }

      // llBtn, llInfo, llName and llTypeInfo must exist, but none is passed to the constructor, so
      // the binding has no field for them.
      viewId = R.id.llBtn;
      LinearLayout llBtn = ViewBindings.findChildViewById(rootView, viewId);
      if (llBtn == null) {
        break missingId;
      }

      viewId = R.id.llInfo;
      LinearLayout llInfo = ViewBindings.findChildViewById(rootView, viewId);
      if (llInfo == null) {
        break missingId;
      }

      viewId = R.id.llName;
      LinearLayout llName = ViewBindings.findChildViewById(rootView, viewId);
      if (llName == null) {
        break missingId;
      }

      viewId = R.id.llTypeInfo;
      LinearLayout llTypeInfo = ViewBindings.findChildViewById(rootView, viewId);
      if (llTypeInfo == null) {
        break missingId;
      }

      viewId = R.id.method;
      TextInputEditText method = ViewBindings.findChildViewById(rootView, viewId);
      if (method == null) {
        break missingId;
      }

      viewId = R.id.name;
      TextInputEditText name = ViewBindings.findChildViewById(rootView, viewId);
      if (name == null) {
        break missingId;
      }

      viewId = R.id.post;
      MaterialButton post = ViewBindings.findChildViewById(rootView, viewId);
      if (post == null) {
        break missingId;
      }

      viewId = R.id.result;
      TextView result = ViewBindings.findChildViewById(rootView, viewId);
      if (result == null) {
        break missingId;
      }

      viewId = R.id.scrollView;
      FastScrollNestedScrollView scrollView = ViewBindings.findChildViewById(rootView, viewId);
      if (scrollView == null) {
        break missingId;
      }

      viewId = R.id.state;
      MaterialAutoCompleteTextView state = ViewBindings.findChildViewById(rootView, viewId);
      if (state == null) {
        break missingId;
      }

      viewId = R.id.submitTask;
      MaterialButton submitTask = ViewBindings.findChildViewById(rootView, viewId);
      if (submitTask == null) {
        break missingId;
      }

      // Nine TextInputLayout ids, tilCallback through tilType, are checked for presence only; no
      // field keeps them.
      viewId = R.id.tilCallback;
      TextInputLayout tilCallback = ViewBindings.findChildViewById(rootView, viewId);
      if (tilCallback == null) {
        break missingId;
      }

      viewId = R.id.tilCron;
      TextInputLayout tilCron = ViewBindings.findChildViewById(rootView, viewId);
      if (tilCron == null) {
        break missingId;
      }

      viewId = R.id.tilData;
      TextInputLayout tilData = ViewBindings.findChildViewById(rootView, viewId);
      if (tilData == null) {
        break missingId;
      }

      viewId = R.id.tilDescription;
      TextInputLayout tilDescription = ViewBindings.findChildViewById(rootView, viewId);
      if (tilDescription == null) {
        break missingId;
      }

      viewId = R.id.tilExeCount;
      TextInputLayout tilExeCount = ViewBindings.findChildViewById(rootView, viewId);
      if (tilExeCount == null) {
        break missingId;
      }

      viewId = R.id.tilMethod;
      TextInputLayout tilMethod = ViewBindings.findChildViewById(rootView, viewId);
      if (tilMethod == null) {
        break missingId;
      }

      viewId = R.id.tilName;
      TextInputLayout tilName = ViewBindings.findChildViewById(rootView, viewId);
      if (tilName == null) {
        break missingId;
      }

      viewId = R.id.tilState;
      TextInputLayout tilState = ViewBindings.findChildViewById(rootView, viewId);
      if (tilState == null) {
        break missingId;
      }

      viewId = R.id.tilType;
      TextInputLayout tilType = ViewBindings.findChildViewById(rootView, viewId);
      if (tilType == null) {
        break missingId;
      }

      viewId = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, viewId);
      if (toolbar == null) {
        break missingId;
      }

      // Renaming toolbar_layout in the layout without changing this constant breaks the build,
      // because the reference no longer resolves.
      viewId = R.id.toolbar_layout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, viewId);
      if (toolbarLayout == null) {
        break missingId;
      }

      viewId = R.id.type;
      MaterialAutoCompleteTextView type = ViewBindings.findChildViewById(rootView, viewId);
      if (type == null) {
        break missingId;
      }

      // This cast assumes the top element of activity_task is a CoordinatorLayout. Any other root
      // type throws ClassCastException here, after all ids have been found.
      return new ActivityTaskBinding((CoordinatorLayout) rootView, appBar, bottomContainer, callback,
          clickView, cron, data, dataContainer, deleteTask, description, exeCount, method, name, post, result, scrollView, state,
          submitTask, toolbar, type);
    }
    // Reached only through a break. getResourceName turns the failed id into its full resource
    // name, so a missing tilCron wrapper yields a message ending in id/tilCron.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(viewId)));
  }
}
