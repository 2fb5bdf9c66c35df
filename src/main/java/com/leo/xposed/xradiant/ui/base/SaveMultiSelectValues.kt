/*
 * Stores the selections as one comma-joined string, stamps lastTime with the current epoch
 * milliseconds, then calls save().
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.entities.UserAction

internal suspend fun saveMultiSelectValues(selectedValues: List<String>, userAction: UserAction) {
    userAction.value = selectedValues.joinToString(",")
    userAction.lastTime = System.currentTimeMillis()
    userAction.save()
}
