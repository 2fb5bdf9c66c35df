/*
 * Groups tasks under an id and type, keeping pre-tasks apart from tasks.
 */
package com.leo.xposed.xradiant.data.dto

import com.leo.xposed.xradiant.data.entities.Task

data class TaskGroup(
    val id: String,
    val type: String,
    val preTasks: List<Task>,
    val tasks: List<Task>
)
