/*
 * Builds the About screen by inflating its layout, looking up each required view by id and packing
 * them into the binding, then installing the toolbar as the action bar with a back arrow and a
 * fixed version label. If any lookup fails, creation stops with an exception that names the
 * missing resource. Selecting the home item routes to the normal back handling.
 */
package com.leo.xposed.xradiant.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.leo.xposed.xradiant.R;
import com.leo.xposed.xradiant.databinding.ActivityAboutBinding;
import com.leo.xposed.xradiant.ui.base.BaseActivity;

public final class AboutActivity extends BaseActivity<ActivityAboutBinding> {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated without a parent, so the root view itself becomes the content view further
		// down.
		View root = getLayoutInflater().inflate(R.layout.activity_about, null, false);
		// Holds the id of the current lookup so the exception after the block can report which
		// view was absent.
		int id;
		// Binds every required view; a missing one breaks out with its id.
		missingId: {
			id = R.id.app_bar;
			AppBarLayout appBar = ViewBindings.findChildViewById(root, id);
			if (appBar == null) break missingId;
			id = R.id.app_icon;
			ImageView appIcon = ViewBindings.findChildViewById(root, id);
			if (appIcon == null) break missingId;
			id = R.id.app_name;
			// The app name and description views are required to exist but are not kept in the
			// binding.
			if (ViewBindings.<TextView>findChildViewById(root, id) == null) break missingId;
			id = R.id.click_view;
			View clickView = ViewBindings.findChildViewById(root, id);
			if (clickView == null) break missingId;
			id = R.id.description;
			if (ViewBindings.<TextView>findChildViewById(root, id) == null) break missingId;
			id = R.id.toolbar;
			MaterialToolbar toolbarView = ViewBindings.findChildViewById(root, id);
			if (toolbarView == null) break missingId;
			id = R.id.toolbar_layout;
			CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(root, id);
			if (toolbarLayout == null) break missingId;
			id = R.id.version_name;
			TextView versionName = ViewBindings.findChildViewById(root, id);
			if (versionName == null) break missingId;

			// The layout's root must be a CoordinatorLayout, or this cast fails at runtime.
			CoordinatorLayout coordinator = (CoordinatorLayout) root;
			this.binding = new ActivityAboutBinding(coordinator, appBar, appIcon, clickView, toolbarView, toolbarLayout, versionName);
			setContentView(coordinator);

			var title = getString(R.string.about);
			var binding = this.binding;
			binding.appBar.setLiftable(true);
			var toolbar = binding.toolbar;
			toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
			toolbar.setTitle(title);
			toolbar.setTooltipText(title);
			binding.clickView.setTooltipText(title);
			// Installed only after the toolbar is configured; the action bar read just below comes
			// from this toolbar.
			setSupportActionBar(toolbar);
			binding.versionName.setText("1.0");
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			}
			// Reached only when every lookup succeeded, so it skips the exception below.
			return;
		}
		throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The home id is the navigation arrow enabled in onCreate, so tapping it behaves like
		// pressing back.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
