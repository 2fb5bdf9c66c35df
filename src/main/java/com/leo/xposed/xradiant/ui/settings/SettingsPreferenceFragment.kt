/*
 * Builds the main settings screen from XML and wires its rows to actions: opening the about,
 * backup, service and theme screens, and storing the clean switch through its own data store. The
 * fastest-server row shows a ListDialog fed by ServerListProvider and ServerSelectionApplier, then
 * starts ServerListLoader on the IO dispatcher. All three share the fragment's serverList, which
 * the loader fills and the other two read or change.
 */
package com.leo.xposed.xradiant.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import androidx.recyclerview.widget.RecyclerView

import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.databinding.FragmentSettingsBinding
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragment
import com.leo.xposed.xradiant.ui.widget.list.ListDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.AppPreferences
import unnamed.bindPreference
import unnamed.setupPreference

class SettingsPreferenceFragment : BasePreferenceFragment(true) {
    /**
     * Lazy because the parent is only reachable once the fragment is attached; the cast throws if
     * the parent is not a SettingsFragment.
     */
    private val settingsFragment by lazy {
        requireParentFragment() as SettingsFragment
    }
    lateinit var coroutineHelper: CoroutineRunner
    /**
     * Null until a measurement has finished. It outlives each dialog, so a later opening shows the
     * last results at once.
     */
    var serverList: ArrayList<ListItemDto>? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before inflating so that the inflated preferences read and write through this store
        // rather than the default shared preferences.
        preferenceManager.preferenceDataStore = SettingsPreferenceDataStore()
        setPreferencesFromResource(R.xml.settings, rootKey)
        setupPreference("about", {
            about()
            true
        }, {
            showTips()
        })
        bindPreference("backup_and_restore", {
            restore()
            true
        })
        bindPreference("service", {
            settingsFragment.toServiceFragmentActivity()
            true
        })
        bindPreference("theme", {
            settingsFragment.toThemePreferenceActivity()
            true
        })
        // The listener accepts every change, so the store persists each toggle.
        bindPreference("clean", onChange = { _, _ -> true })
    }

    override fun onCreateRecyclerView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        savedInstanceState: Bundle?
    ): RecyclerView {
        val prefView = super.onCreateRecyclerView(inflater, parent, savedInstanceState)
        // Tapping the toolbar scrolls the list back to the top
        val listener = View.OnClickListener {
            prefView.smoothScrollToPosition(0)
        }
        settingsFragment.requireBinding<FragmentSettingsBinding>().clickView.setOnClickListener(listener)
        settingsFragment.requireBinding<FragmentSettingsBinding>().toolbar.setOnClickListener(listener)
        return prefView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindPreference("fastestServer", {
            val dialog = ListDialog().apply {
                choice = 1
                dataProvider = {
                    ServerListProvider(this@SettingsPreferenceFragment, this).run()
                }
                okCallBack = { ids: List<String> ->
                    ServerSelectionApplier(this@SettingsPreferenceFragment).run(ids)
                }
            }
            dialog.show(childFragmentManager, null)
            // The dialog appears first with placeholders. The measurement runs in the fragment's
            // lifecycle scope, so it is cancelled when the fragment is destroyed. If it finishes
            // before the dialog asks for data, the provider returns the measured list directly.
            lifecycleScope.launch(Dispatchers.IO) {
                ServerListLoader(this@SettingsPreferenceFragment, dialog).run()
            }
            true
        })
    }

    private fun about() = startActivity(Intent(requireContext(), AboutActivity::class.java))

    private fun restore() = startActivity(Intent().setClassName(requireContext(), "com.leo.xposed.xradiant.ui.settings.BackupRestoreActivity"))

    /** The second action of the about row. */
    private fun showTips() = Unit

    /** The setting this screen stores: clean. */
    class SettingsPreferenceDataStore : PreferenceDataStore() {
        /**
         * Only the clean key is accepted; any other key reaching this store throws, so every
         * persisted preference on this screen must use that key.
         */
        override fun putBoolean(key: String?, value: Boolean) {
            if (key != "clean") throw IllegalArgumentException("Invalid key: $key")
            AppPreferences.prefs.edit { putBoolean(key, value) }
        }

        override fun getBoolean(key: String?, defValue: Boolean): Boolean {
            if (key != "clean") throw IllegalArgumentException("Invalid key: $key")
            return AppPreferences.prefs.getBoolean(key, defValue)
        }
    }
}
