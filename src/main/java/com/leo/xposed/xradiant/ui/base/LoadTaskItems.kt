/*
 * Builds a list row for every task, with the schedule, run count and last completion time. A cron
 * held in the fragment's cacheMap replaces the stored one, a Pair in valueMap adds a start time,
 * and tasks without a completed record show a red not-run note.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.entities.Task
import unnamed.AppDatabase
import unnamed.DateFormatter
import unnamed.ValueConverter

suspend fun BasePreferenceFragment.loadTaskItems():List<ListItemDto>{
    val tasks = AppDatabase.getInstance().taskDao.getAll()
    // Null names are sent as empty strings, and records are matched by name, so tasks with equal
    // names share one record.
    val taskRecords = AppDatabase.getInstance().taskRecordDao.getLastCompletedByName(
        tasks.map { it.name?:"" }
    )
    return tasks.map {
        ListItemDto(
            id = it.id,
            title = it.name,
            subtitle = null,
            image = null,
            point = ValueConverter.fromHtml (
                Task.convertCron(
                    if (cacheMap.containsKey(it.id))
                        cacheMap[it.id] as String
                    else
                        it.cron
                ) +"执行"+it.exeCount+"次"+((valueMap[it.id] as? Pair<*, *>)?.run {
                    "，${first}点${second}开始"
                }?:"")
            ),
            update = ValueConverter.fromHtml (
                "更新时间：" + DateFormatter.format(it.updateTime)
            ),
            lastexe = ValueConverter.fromHtml(
                "最后执行时间："+ (taskRecords.find { record->record.name==it.name }?.completionTime?.let { time -> DateFormatter.format(time) }?:"<font color='#F44336'>未执行</font>")
            ),
            `object` = it,
            updateTime = it.updateTime.toEpochMilli()
        ).apply {
            // expand stays null unless the task parameters carry an ActivityTaskUrl entry.
            expand = it.getParameters?.get("ActivityTaskUrl")?.asString
        }
    }
}
