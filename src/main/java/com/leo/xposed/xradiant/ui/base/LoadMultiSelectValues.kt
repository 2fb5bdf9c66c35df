package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.UserAction
import unnamed.sm
import unnamed.ws1

private suspend fun BasePreferenceFragment.loadMultiSelectValues(action: Action, userAction: UserAction): Any? {
    val userValue = userAction.value
    val selectedValues = sm.X0(ws1.l(userValue, true))
    // The stored value is passed to loadListItems as the current selection for this action.
    return loadListItems(action, selectedValues)
}
