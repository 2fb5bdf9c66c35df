/*
 * Theme screen: only the toolbar is set up here, and no fragment transaction is committed, unlike
 * ServicesActivity.
 */
package com.leo.xposed.xradiant.ui.settings

import android.os.Bundle
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.ActivityThemeBinding
import com.leo.xposed.xradiant.ui.base.BaseActivity

/** The theme and language screen; activity_theme's container holds ThemePreferenceFragment. */
class ThemeActivity : BaseActivity<ActivityThemeBinding>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar(binding.toolbar, binding.clickView, getString(R.string.theme), -1)
    }
}
