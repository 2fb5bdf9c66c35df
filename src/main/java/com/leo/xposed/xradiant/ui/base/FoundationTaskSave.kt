package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.entities.UserAction

/**
 * Saves the items as a comma-joined selection, records the current time, then persists userAction.
 */
suspend fun saveFoundationTaskSelection(items: List<Any?>, userAction: UserAction) {
    userAction.value = items.joinToString(",")
    userAction.lastTime = System.currentTimeMillis()
    userAction.save()
}
