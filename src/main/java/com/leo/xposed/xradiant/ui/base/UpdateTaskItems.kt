/*
 * Checks the server's script tasks against the rows of a ListDialog, at most once per five
 * minutes. A last-check time kept as a RecyclerView tag is checked before any request is made. The
 * tasks are then fetched through RetryUtil, and existing rows with a newer server update time are
 * marked in place. Unknown ids become new rows, the changed tasks go to the task DAO, and the
 * merged list is posted to the dialog via MainThread.
 */
package com.leo.xposed.xradiant.ui.base

import android.text.Html
import com.absinthe.libraries.utils.R as UtilsR
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.dto.TaskDto
import com.leo.xposed.xradiant.data.entities.Task
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import com.leo.xposed.xradiant.utils.RetryUtil
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import unnamed.AppDatabase
import unnamed.MainThread
import unnamed.RetryConfig
import unnamed.ToastUtils
import unnamed.UpdateRunnable
import unnamed.formatTime
import unnamed.getRuntimeInfo
import unnamed.toSpanned

suspend fun updateTaskItems(
    preferenceFragment: BasePreferenceFragment,
    taskItems: List<ListItemDto>,
    listDialog: ListDialog
) {
    val recyclerView = preferenceFragment.recyclerView

    // Allow one update check per 5 minutes, the last check time is kept in a view tag
    val limitMillis = 5.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
    val currentTimeMillis = System.currentTimeMillis()
    // The tag is rewritten only when a check goes through, so rejected taps don't extend the wait;
    // with a last check at 1_000_000 and now at 1_180_000, 180000 < 300000, so it shows a toast
    // and returns.
    val lastClickTime = recyclerView.getTag(UtilsR.id.last_click_time)
    val tooFast: Boolean
    if (lastClickTime == null) {
        recyclerView.setTag(UtilsR.id.last_click_time, currentTimeMillis)
        tooFast = false
    } else {
        tooFast = currentTimeMillis - (lastClickTime as Long) < limitMillis
        if (!tooFast) {
            recyclerView.setTag(UtilsR.id.last_click_time, currentTimeMillis)
        }
    }
    if (tooFast) {
        ToastUtils.show(preferenceFragment, R.string.young_people_can_t_be_too_fast)
        return
    }

    ToastUtils.show(preferenceFragment, "开始检查更新")

    // This is a new list, so appended rows leave the caller's list alone, but the ListItemDto
    // objects are shared and are edited in place below.
    val items = taskItems.toMutableList()

    val data = mapOf("type" to "script")
    val queryMap = linkedMapOf(
        "authorization" to (getRuntimeInfo("token")?.data ?: "")
    )
    // Shared by reference with RetryConfig, so the request lambda reads the current value on each
    // attempt, starting at true.
    val useCache = Ref.BooleanRef()
    useCache.element = true
    val result = RetryUtil.retry(
        3,
        500L,
        RetryConfig(useCache),
        { BasePreferenceFragmentUpdateTaskRequest(useCache.element, data, queryMap)() }
    )
    // A failed or null result yields no tasks, so nothing is marked or added and the toast reports
    // zero of each.
    val tasks: List<TaskDto> = result?.getOrNull() ?: emptyList()

    val updateTasks = mutableListOf<Task>()
    val newAddTasks = mutableListOf<Task>()

    items.forEach { item ->
        tasks.find { it.id == item.id }?.let { serverTask ->
            if (serverTask.updateTime.toEpochMilli() > item.order) {
                item.description =
                    Html.fromHtml("<font color='#F44336'>更新任务</font>", Html.FROM_HTML_MODE_LEGACY)
                item.info1 =
                    "更新时间：${serverTask.updateTime.formatTime()}".toSpanned()

                updateTasks.add(serverTask)
            }
        }
    }

    tasks.filter { serverTask: TaskDto ->
        items.firstOrNull { it.id == serverTask.id } == null
    }.forEach { serverTask ->
        val itemDto = ListItemDto(
            id = serverTask.id,
            title = serverTask.name,
            description = Html.fromHtml("<font color='#F44336'>新增任务</font>", Html.FROM_HTML_MODE_LEGACY),
            null,
            info1 =
                "${serverTask.convertCron()}执行${serverTask.exeCount}次".toSpanned(),
            info2 =
                "更新时间：${serverTask.updateTime.formatTime()}".toSpanned(),
            info3 =
                Html.fromHtml("最后执行时间：<font color='#F44336'>未执行</font>", Html.FROM_HTML_MODE_LEGACY),
            order = serverTask.updateTime.toEpochMilli(),
            item = serverTask
        )
        // Null when the task has no ActivityTaskUrl parameter.
        itemDto.expand = serverTask.getParameters?.get("ActivityTaskUrl")?.asString
        items.add(itemDto)

        newAddTasks.add(serverTask)
        AppDatabase.getInstance().taskDao.insert(serverTask)
    }

    ToastUtils.show(preferenceFragment, "新增任务：${newAddTasks.size}个，更新任务：${updateTasks.size}个")

    AppDatabase.getInstance().taskDao
        .insert(*(newAddTasks + updateTasks).toTypedArray())

    MainThread.post(
        UpdateRunnable(
            3,
            listDialog,
            items
        )
    )
}
