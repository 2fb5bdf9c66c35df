/*
 * Shows one menu's actions as a preference screen inflated from the menu_action XML, backed by a
 * data store keyed by menuKey. Entries are built only once the activity-scoped ChildViewModel
 * publishes its user actions, using the menus and actions it published just before.
 */
package com.leo.xposed.xradiant.ui.home

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragment
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragmentInitPreferences

class ChildMenuPreferenceFragment(private val menuKey: String = "0",private val menuId:Long = 0) : BasePreferenceFragment(false) {
    /**
     * Scoped to the activity, so this fragment sees the same loaded data as the rest of that
     * activity.
     */
    private val viewModel by activityViewModels<ChildViewModel>()

    override val defaultKey: String
        get() = menuKey

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = EmptyPreferenceDataStore(requireContext(), menuKey)
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.menu_action, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The user values are published last, so the menus and actions are loaded when they come.
        viewModel.userActions.observe(viewLifecycleOwner) {
            // Absent menus or actions become empty lists, and the helper is built and invoked
            // again for every new user-action list.
            BasePreferenceFragmentInitPreferences(
                this, viewModel.menus.value.orEmpty(), viewModel.actions.value.orEmpty(), 0L, preferenceScreen, it, emptyList()
            )()
        }
    }

}
