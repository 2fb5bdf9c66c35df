/*
 * Loads the cloud tasks and maps each one to a display item, marking as selected those whose ids
 * appear in the given UserAction's saved value. Requests run through RetryUtil with a useCache
 * flag that starts as true. A null or failed final result yields an empty list.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.dto.TaskDto
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.utils.RetryUtil
import kotlin.jvm.internal.Ref
import unnamed.DateFormatter
import unnamed.RetryConfig
import unnamed.ValueConverter
import unnamed.getRuntimeInfo

suspend fun loadCloudTaskItems(action: UserAction): List<ListItemDto> {
    val params = emptyMap<String, Any>()
    val headers = linkedMapOf(
        "authorization" to (getRuntimeInfo("token")?.data ?: "")
    )
    // The same BooleanRef is passed to RetryConfig and to every request, so a change made by one
    // is seen by the others. The request reads it to choose its base URL.
    val useCache = Ref.BooleanRef()
    useCache.element = true
    // Up to 3 attempts, 500 ms apart
    val result = RetryUtil.retry<List<TaskDto>>(3, 500, RetryConfig(useCache)) {
        cloudTaskHttpRequest(useCache, params, headers)
    }
    val tasks = result?.getOrNull() ?: emptyList()
    return tasks.map { task ->
        with(task) {
            // The last argument is true when the task id is in the list parsed from action.value,
            // the comma-joined string written by saveCloudTaskSelection.
            ListItemDto(
                id,
                name,
                ValueConverter.fromHtml(description),
                headImageUrl,
                ValueConverter.fromHtml(convertCron() + "执行" + exeCount + "次"),
                ValueConverter.fromHtml(
                    "上传人：${nickName} $stateName"
                ),
                ValueConverter.fromHtml(
                    "上传时间：${DateFormatter.format(createTime)}<br/>更新时间：${DateFormatter.format(updateTime)}"
                ),
                updateTime.toEpochMilli(),
                id in ValueConverter.toList(action.value, true)
            ).also { dto ->
                dto.expand = uploadUserId
            }
        }
    }
}
