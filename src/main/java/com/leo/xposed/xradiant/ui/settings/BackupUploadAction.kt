/*
 * Uploads the JSON from JsonUtil.buildBackupJson through PostBackupJsonBlock inside
 * RetryUtil.retry and shows a toast with the outcome. The Result is returned to the caller.
 */
package com.leo.xposed.xradiant.ui.settings

import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.utils.RetryUtil
import kotlin.jvm.internal.Ref
import unnamed.AppDatabase
import unnamed.JsonUtil
import unnamed.RetryConfig
import unnamed.ToastUtils

/**
 * 上传备份数据
 */
internal class BackupUploadAction(
    private val fragment: BackupRestorePreferenceFragment
) {
    /**
     * 上传备份数据并提示结果
     */
    suspend operator fun invoke(): Result<String?> {
        // This is built outside runCatching, so an exception here leaves invoke without a toast.
        val payload = JsonUtil.buildBackupJson()
        return runCatching {
            val token = AppDatabase.getInstance().runtimeInfoDao.getByName("token")?.data ?: ""
            val headers = linkedMapOf("authorization" to token)
            val flag = Ref.BooleanRef().apply {
                element = true
            }
            // This gets count 1 here, against 3 for fetching. A null from retry also counts as
            // success and shows backup_success.
            RetryUtil.retry(
                1,
                500L,
                RetryConfig(flag),
            ){ PostBackupJsonBlock(flag, payload, headers).invoke() }?.getOrThrow()
        }.onFailure {
            ToastUtils.show(fragment, "上传失败: ${it.message}")
        }.onSuccess {
            ToastUtils.showLong(fragment, R.string.backup_success)
        }
    }


}
