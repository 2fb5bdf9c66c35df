/*
 * Joins the selections with commas into the action's value, sets lastTime to the current epoch
 * milliseconds, then saves.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.entities.UserAction

internal suspend fun saveSingleSelectValues(selectedValues: List<String>, userAction: UserAction) {
    userAction.value = selectedValues.joinToString(",")
    userAction.lastTime = System.currentTimeMillis()
    userAction.save()
}
