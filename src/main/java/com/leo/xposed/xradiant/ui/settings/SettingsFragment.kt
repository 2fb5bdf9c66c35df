/*
 * Settings tab: it sets up its toolbar without a menu and offers two helpers. Each helper starts a
 * separate activity, one for the services screen and one for the theme screen.
 */
package com.leo.xposed.xradiant.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.FragmentSettingsBinding
import com.leo.xposed.xradiant.ui.base.BaseFragment

/** The Settings tab: its toolbar over the nested SettingsPreferenceFragment (fragment_settings' container). */
class SettingsFragment : BaseFragment<FragmentSettingsBinding>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // -1 goes in the slot where HomeFragment passes R.menu.menu_home.
        setupToolbar(binding.toolbar, binding.clickView, getString(R.string.settings), -1)
        return binding.root
    }

    /**
     * requireContext throws when the fragment is not attached, so call these helpers only while it
     * is.
     */
    fun toServiceFragmentActivity() = startActivity(Intent(requireContext(), ServicesActivity::class.java))

    fun toThemePreferenceActivity() = startActivity(Intent(requireContext(), ThemeActivity::class.java))
}
