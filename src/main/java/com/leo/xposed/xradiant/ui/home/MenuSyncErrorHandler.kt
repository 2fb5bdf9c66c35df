/*
 * Reports a failed menu sync: shows the error's message as a toast when it has one, then always
 * logs the throwable.
 */
package com.leo.xposed.xradiant.ui.home

import unnamed.AppLog
import unnamed.ToastUtils

class MenuSyncErrorHandler(private val fragment: HomeFragment) {

    suspend fun handle(error: Throwable) {
        val message = error.message
        if (message != null) {
            ToastUtils.show(fragment, message)
        }
        AppLog.error(null, error)
    }
}
