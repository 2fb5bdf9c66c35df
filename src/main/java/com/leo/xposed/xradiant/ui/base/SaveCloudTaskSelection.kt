/*
 * Stores the selection as a comma-joined string with the current time, the format
 * loadCloudTaskItems parses back.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.entities.UserAction

fun saveCloudTaskSelection(items: List<Any?>, action: UserAction) {
    action.value = items.joinToString(",")
    action.lastTime = System.currentTimeMillis()
    action.save()
}
