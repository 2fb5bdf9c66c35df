/*
 * Collects each list item's id, in order, and passes that list to the suspending callback.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.dto.ListItemDto

/**
 * 将列表项映射为ID列表并交给确认回调
 */
internal suspend fun foundationLabelCallback(
    items: ArrayList<ListItemDto>,
    callback: suspend (List<Any?>) -> Unit
) {
    items.map { it.id }.also { callback(it) }
}
