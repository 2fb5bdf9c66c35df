/*
 * Converts the user action's stored value to a list via ValueConverter, then returns the list
 * items that BasePreferenceFragment.loadListItems builds from it and the action.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.UserAction
import unnamed.ValueConverter

internal suspend fun BasePreferenceFragment.loadSingleSelectValues(action: Action, userAction: UserAction): List<ListItemDto> {
    val selectedValues = ValueConverter.toList(userAction.value, true)
    return BasePreferenceFragment.loadListItems(this, action, selectedValues)
}
