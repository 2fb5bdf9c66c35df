/*
 * Stores the checked entries as one comma-joined value with the current time, then saves the
 * action.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.entities.UserAction

suspend fun saveUserValues(checked:List<*>,action: UserAction){
    action.value = checked.joinToString(",")
    action.lastTime = System.currentTimeMillis()
    action.save()
}
