package com.leo.xposed.xradiant.ui.base

import android.content.Context
import androidx.preference.Preference
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.ui.widget.list.ListDialog

/**
 * A click on an action of type 1/6 (choice 2: several rows) or 10 (choice 3: rows with a value)
 * opens the list of the action's rows, the stored selection checked; OK stores the new selection.
 */
@Suppress("UNUSED_PARAMETER")
class PreferenceClickListener(
    private val fragment: BasePreferenceFragment,
    private val action: Action,
    private val choice: Int,
    userValues: List<String>,
    private val userAction: UserAction,
    context: Context,
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        ListDialog().apply {
            choice = this@PreferenceClickListener.choice
            title = action.title.orEmpty()
            dataProvider = { fragment.loadMultiSelectValues(action, userAction) }
            okCallBack = { saveMultiSelectValues(it, userAction) }
        }.show(fragment.childFragmentManager, null)
        return true
    }
}
