package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.dto.ListItemDto

// Selection result of the task dialog is not used.
suspend fun ignoreTaskItems(userItems:List<ListItemDto>){
}
