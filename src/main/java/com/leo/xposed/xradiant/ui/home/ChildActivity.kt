/*
 * Hosts the screen of one menu. It reads the parent id and title from the launching intent and
 * sets up the toolbar. It puts a ChildMenuPreferenceFragment for that id in the container and
 * passes the same id to the activity's ChildViewModel.
 */
package com.leo.xposed.xradiant.ui.home

import android.os.Bundle
import androidx.activity.viewModels
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.ActivityChildBinding
import com.leo.xposed.xradiant.ui.base.BaseActivity

/**
 * The screen of one menu (extras "parentId" and "title"): its child menus and actions, in
 * ChildMenuPreferenceFragment, loaded by ChildViewModel.
 */
class ChildActivity : BaseActivity<ActivityChildBinding>() {

    private val childViewModel by viewModels<ChildViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, the fallback is -100, the id HomeFragment loads for the root
        // menus.
        val parentId = intent.getLongExtra("parentId", -100L)
        setupToolbar(binding.toolbar, binding.clickView, intent.getStringExtra("title").orEmpty(), -1)
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, and replacing it would drop its restored state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, ChildMenuPreferenceFragment(menuId = parentId))
                .commit()
        }
        // Runs on every creation, recreation included, so the model gets the id even when the
        // fragment was restored rather than built.
        childViewModel.initData(parentId)
    }
}
