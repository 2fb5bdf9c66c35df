/*
 * Loads the Foundation tasks and builds one list row per task. The load starts from the stored
 * token and makes up to 3 attempts, 500 ms apart. Each row is marked when its task id appears in
 * the selection saved in userAction. A null or failed result becomes an empty list. The same
 * useCache reference is given to RetryConfig and to each request, so a change made through either
 * one is seen by both.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.utils.RetryUtil
import kotlin.jvm.internal.Ref
import unnamed.RetryConfig
import unnamed.ValueConverter
import unnamed.formatTime
import unnamed.getRuntimeInfo
import unnamed.toSpanned

suspend fun loadFoundationTaskItems(userAction: UserAction): List<ListItemDto> {
    val query = mapOf<String, String>()
    // When no token is stored, the header is an empty string.
    val headers = linkedMapOf("authorization" to getRuntimeInfo("token")?.data.orEmpty())
    val useCache = Ref.BooleanRef().apply { element = true }
    val config = RetryConfig(useCache)
    val tasks = RetryUtil.retry(
            retryCount = 3,
            delayMillis = 500,
            config = config,
            task = {
                foundationTaskHttpRequest(
                        useCache = useCache,
                        queryParameter = query,
                        headers = headers
                )
            }
    )?.getOrNull() ?: emptyList()
    // userAction.value is parsed again for every task to check whether that task is selected.
    return tasks
            .map { task ->
                val item =
                        ListItemDto(
                                task.id,
                                task.description,
                                task.name.toSpanned(),
                                task.headImageUrl,
                                "上传人：${task.nickName} ${task.stateName}".toSpanned(),
                                "上传时间：${task.createTime.formatTime()}".toSpanned(),
                                "更新时间：${task.updateTime.formatTime()}".toSpanned(),
                                task.updateTime.toEpochMilli(),
                                ValueConverter.toList(userAction.value, true).contains(task.id)
                        )
                // expand holds the uploader's id for later use by the row.
                item.expand = task.uploadUserId
                item
            }
}
