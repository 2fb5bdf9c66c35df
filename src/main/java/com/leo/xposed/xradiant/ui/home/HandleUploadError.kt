/*
 * Shows the throwable's message as a toast when it has one, then logs the throwable.
 */
package com.leo.xposed.xradiant.ui.home

import unnamed.AppLog
import unnamed.ToastUtils

suspend fun HomeFragment.handleUploadError(e: Throwable) {
    e.message?.let {
        ToastUtils.show(this, it)
    }
    AppLog.error(null, e)
}
