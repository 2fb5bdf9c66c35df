package com.leo.xposed.xradiant.ui.base

import androidx.preference.Preference
import com.leo.xposed.xradiant.data.entities.Menu

/**
 * A click on a menu row opens the menu's child screen.
 */
class MenuClickListener(
    private val fragment: BasePreferenceFragment,
    private val menu: Menu,
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        BasePreferenceFragment.execute(fragment) { menu.openMenuChild(fragment) }
        return true
    }
}
