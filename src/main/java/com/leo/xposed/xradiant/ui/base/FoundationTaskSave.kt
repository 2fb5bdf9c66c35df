package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.entities.UserAction

/**
 * This overwrites the stored value with the items joined by commas and records the save time.
 */
suspend fun saveTaskItems(items: List<Any?>, value: UserAction) {
    value.value = items.joinToString(",")
    value.lastTime = System.currentTimeMillis()
    value.save()
}
