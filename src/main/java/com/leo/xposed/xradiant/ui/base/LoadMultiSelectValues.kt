/*
 * Turns the user action's stored value into a list with ValueConverter and hands it, with the
 * action, to BasePreferenceFragment.loadListItems for the list items.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.UserAction
import unnamed.ValueConverter

internal suspend fun BasePreferenceFragment.loadMultiSelectValues(action: Action, userAction: UserAction): List<ListItemDto> {
    val selectedValues = ValueConverter.toList(userAction.value, true)
    return BasePreferenceFragment.loadListItems(this, action, selectedValues)
}
