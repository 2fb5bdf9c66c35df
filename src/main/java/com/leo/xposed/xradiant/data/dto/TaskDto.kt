package com.leo.xposed.xradiant.data.dto

/** The server's task list item is the stored task. */
typealias TaskDto = com.leo.xposed.xradiant.data.entities.Task
