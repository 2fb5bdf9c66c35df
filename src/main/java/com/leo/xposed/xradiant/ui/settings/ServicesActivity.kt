/*
 * Hosts the services screen: the toolbar, and a preference fragment whose rows are inflated from
 * R.xml.services into the settings container.
 */
package com.leo.xposed.xradiant.ui.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.ActivityServicesBinding
import com.leo.xposed.xradiant.ui.base.BaseActivity

/** The services screen: the Shizuku and guard state header (R.xml.services). */
class ServicesActivity : BaseActivity<ActivityServicesBinding>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar(binding.toolbar, binding.clickView, getString(R.string.service), -1)
        // Skipped on recreation, where the fragment manager restores the fragment by itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, ServicesPreferenceFragment())
                .commit()
        }
    }

    /**
     * A nested, non-inner class with no constructor arguments, as the fragment manager needs in
     * order to re-create it from saved state.
     */
    class ServicesPreferenceFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.services, rootKey)
        }
    }
}
