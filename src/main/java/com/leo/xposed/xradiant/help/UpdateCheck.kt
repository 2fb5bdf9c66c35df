package com.leo.xposed.xradiant.help

import android.content.Context
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import com.leo.xposed.xradiant.utils.RetryUtil
import com.leo.xposed.xradiant.utils.getRetryBlock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.AppDatabase
import unnamed.AppInfo
import unnamed.GsonProvider
import unnamed.RetryConfig
import unnamed.ToastUtils
import unnamed.UpdateInfo

/**
 * Asks the backend for the latest version (config/app?name=UpdateInfo). A higher version than the
 * installed one shows the new-version dialog, else a toast says this is the latest; an error
 * shows the error toast. [dialog] is shown while the check runs and closed when it ends.
 */
fun checkUpdate(context: Context, dialog: WaitDialog?, scope: CoroutineScope) {
    dialog?.show()
    CoroutineRunner.async(scope) {
        val token = AppDatabase.getInstance().runtimeInfoDao.getByName("token")?.data.orEmpty()
        val headers = linkedMapOf("authorization" to token)
        val useCache = Ref.BooleanRef().apply { element = true }
        val data = RetryUtil.retry(3, 500L, RetryConfig(useCache)) {
            getRetryBlock(useCache, "config/app?name=UpdateInfo", emptyMap(), headers)
        }?.getOrThrow()
        val gson = GsonProvider.get()
        val info = gson.fromJson(gson.toJsonTree(data), UpdateInfo::class.java)
            ?: throw NoStackTraceException("没有版本信息")
        withContext(Dispatchers.Main) {
            if (isNewer(info.versionName, AppInfo.get().versionName)) {
                ShowUpdateAvailable(context, dialog)(this, info)
            } else {
                ToastUtils.show(context, "已是最新版本")
            }
        }
    }.onError { ShowUpdateError(context, dialog)(this, it) }
        .onFinally { DismissWaitDialog(dialog)(this) }
}

/** Compares dotted version names number by number ("1.10" is above "1.9"). */
private fun isNewer(latest: String?, installed: String?): Boolean {
    fun parts(version: String?) = version.orEmpty().split('.').map { p -> p.filter(Char::isDigit).toIntOrNull() ?: 0 }
    val latestParts = parts(latest)
    val installedParts = parts(installed)
    for (i in 0 until maxOf(latestParts.size, installedParts.size)) {
        val latestPart = latestParts.getOrElse(i) { 0 }
        val installedPart = installedParts.getOrElse(i) { 0 }
        if (latestPart != installedPart) return latestPart > installedPart
    }
    return false
}
