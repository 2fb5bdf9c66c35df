/*
 * Bundles a version, minimum app version, update logs and task groups.
 */
package com.leo.xposed.xradiant.data.dto

data class TaskProperties(
    val version: Int,
    val minAppVersion: Int,
    val updateLogs: List<UpdateInfo>,
    val taskGroups: List<TaskGroup>
)
