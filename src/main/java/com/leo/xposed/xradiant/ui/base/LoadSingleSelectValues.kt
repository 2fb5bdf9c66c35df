package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.UserAction
import unnamed.sm
import unnamed.ws1

private suspend fun BasePreferenceFragment.loadSingleSelectValues(action: Action, userAction: UserAction): Any? {
    val userValue = userAction.value
    // Uses the same stored-value handling as multi-select, so both can share loadListItems.
    val selectedValues = sm.X0(ws1.l(userValue, true))
    return loadListItems(action, selectedValues)
}
