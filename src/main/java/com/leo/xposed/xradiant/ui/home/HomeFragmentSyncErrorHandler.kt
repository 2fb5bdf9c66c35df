/*
 * Shows a thrown error's message as a toast when it has one, then logs it.
 */
package com.leo.xposed.xradiant.ui.home

import unnamed.AppLog
import unnamed.ToastUtils

internal suspend fun HomeFragment.handleSyncError(e: Throwable) {
    e.message?.let { message ->
        ToastUtils.show(this@handleSyncError, message)
    }
    AppLog.error(null, e)
}
