/*
 * Maps every stored user to a list row with name, account, avatar, id and whether the global or
 * per-account configuration mode is set.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.entities.UserAction
import unnamed.AppDatabase
import unnamed.ValueConverter

suspend fun loadUserItems(action: UserAction): List<ListItemDto> {
    val users = AppDatabase.getInstance().userDao.getList()
    // A row comes back checked when the user's id is in the list ValueConverter.toList derives
    // from the action's saved value.
    return users.map {
        ListItemDto(
            id = it.userId,
            title = it.displayName,
            subtitle = ValueConverter.fromHtml(it.account),
            image = it.headImageUrl,
            point = ValueConverter.fromHtml(it.userId),
            update = ValueConverter.fromHtml("配置模式：" + (if (it.accountMode == 0) "全局" else "账号")),
            checked = ValueConverter.toList(action.value, true).contains(it.userId),
            `object` = it
        )
    }
}
