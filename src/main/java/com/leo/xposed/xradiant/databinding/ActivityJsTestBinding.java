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
import com.google.android.material.textfield.TextInputLayout;
import com.leo.xposed.xradiant.R;

import io.github.rosemoe.sora.widget.CodeEditor;

import me.zhanghai.android.fastscroll.FastScrollNestedScrollView;

/**
 * Views of activity_js_test. Some required children, such as llBtn, llTop, test1, tilMenu and
 * toolbar_layout, are checked but not exposed.
 */
public final class ActivityJsTestBinding implements ViewBinding {
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final View clickView;

  @NonNull
  public final CodeEditor editor;

  @NonNull
  public final MaterialAutoCompleteTextView menu;

  @NonNull
  public final MaterialButton post;

  @NonNull
  public final TextView result;

  @NonNull
  public final FastScrollNestedScrollView scrollView;

  @NonNull
  public final MaterialButton stop;

  @NonNull
  public final MaterialButton submitTask;

  @NonNull
  public final MaterialToolbar toolbar;

  public ActivityJsTestBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull View clickView, @NonNull CodeEditor editor,
      @NonNull MaterialAutoCompleteTextView menu, @NonNull MaterialButton post,
      @NonNull TextView result, @NonNull FastScrollNestedScrollView scrollView,
      @NonNull MaterialButton stop, @NonNull MaterialButton submitTask,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.clickView = clickView;
    this.editor = editor;
    this.menu = menu;
    this.post = post;
    this.result = result;
    this.scrollView = scrollView;
    this.stop = stop;
    this.submitTask = submitTask;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityJsTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated detached with no parent, so the caller attaches getRoot().
    View root = inflater.inflate(R.layout.activity_js_test, null, false);
    int id;
    // Lookups run in a fixed order and each records its id first. The exception names only the
    // first missing view, even when several are absent.
    missingId: {
      // This layout uses the id appBar, while the other activity bindings look up app_bar.
      // Renaming either id breaks this lookup.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(root, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.click_view;
      View clickView = ViewBindings.findChildViewById(root, id);
      if (clickView == null) {
        break missingId;
      }

      id = R.id.editor;
      CodeEditor editor = ViewBindings.findChildViewById(root, id);
      if (editor == null) {
        break missingId;
      }

      // llBtn and llTop must be present for inflate to succeed, even though nothing keeps them.
      id = R.id.llBtn;
      LinearLayout llBtn = ViewBindings.findChildViewById(root, id);
      if (llBtn == null) {
        break missingId;
      }

      id = R.id.llTop;
      LinearLayout llTop = ViewBindings.findChildViewById(root, id);
      if (llTop == null) {
        break missingId;
      }

      id = R.id.menu;
      MaterialAutoCompleteTextView menu = ViewBindings.findChildViewById(root, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.post;
      MaterialButton post = ViewBindings.findChildViewById(root, id);
      if (post == null) {
        break missingId;
      }

      id = R.id.result;
      TextView result = ViewBindings.findChildViewById(root, id);
      if (result == null) {
        break missingId;
      }

      id = R.id.scrollView;
      FastScrollNestedScrollView scrollView = ViewBindings.findChildViewById(root, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.stop;
      MaterialButton stop = ViewBindings.findChildViewById(root, id);
      if (stop == null) {
        break missingId;
      }

      id = R.id.submitTask;
      // The generic lookup casts at assignment, so a different widget type under this id throws
      // ClassCastException.
      MaterialButton submitTask = ViewBindings.findChildViewById(root, id);
      if (submitTask == null) {
        break missingId;
      }

      id = R.id.test1;
      MaterialButton test1 = ViewBindings.findChildViewById(root, id);
      if (test1 == null) {
        break missingId;
      }

      id = R.id.tilMenu;
      TextInputLayout tilMenu = ViewBindings.findChildViewById(root, id);
      if (tilMenu == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(root, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_layout;
      CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(root, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      // The cast assumes a CoordinatorLayout root. Any other root type throws ClassCastException
      // here, after every id was found.
      return new ActivityJsTestBinding((CoordinatorLayout) root, appBar, clickView, editor, menu,
          post, result, scrollView, stop, submitTask, toolbar);
    }
    // getResourceName gives the full package:type/entry name, which the message reports.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
