/*
 * Fetches the user's saved backup JSON through FetchBackupJsonBlock, wrapped in RetryUtil.retry,
 * and passes it to JsonUtil.copyText. A failed request or an empty result shows a toast instead.
 */
package com.leo.xposed.xradiant.ui.settings

import com.leo.xposed.xradiant.utils.RetryUtil
import kotlin.jvm.internal.Ref
import unnamed.AppDatabase
import unnamed.JsonUtil
import unnamed.RetryConfig
import unnamed.ToastUtils

/**
 * 获取备份数据
 */
internal class BackupFetchAction(
    private val fragment: BackupRestorePreferenceFragment
) {
    /**
     * 获取备份数据并交给 [JsonUtil.copyText] 处理
     */
    suspend operator fun invoke() {
        val queryParams = emptyMap<String, String>()
        runCatching {
            // A missing token row or null data gives an empty authorization header.
            val token = AppDatabase.getInstance().runtimeInfoDao.getByName("token")?.data ?: ""
            val headers = linkedMapOf("authorization" to token)
            val flag = Ref.BooleanRef().apply {
                element = true
            }
            // The same BooleanRef instance goes to both RetryConfig and the block. A null from
            // retry becomes a null success. A failed Result is rethrown into onFailure.
            RetryUtil.retry(
                3,
                500L,
                RetryConfig(flag),
            ) { FetchBackupJsonBlock(flag, queryParams, headers).invoke() }?.getOrThrow()
        }.onFailure {
            ToastUtils.show(fragment, "获取备份数据失败: ${it.message}")

        }.onSuccess {
            val context = fragment.requireContext()
            if (it == null) {
                ToastUtils.show(fragment, "没有备份数据")
            } else {
                JsonUtil.copyText(context, it)
            }
        }
    }

}
