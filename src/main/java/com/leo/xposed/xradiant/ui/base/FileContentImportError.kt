/*
 * Logs an import failure with its throwable under a fixed message.
 */
package com.leo.xposed.xradiant.ui.base

import unnamed.AppLog

/**
 * 错误接收回调的实现
 */
internal fun handleImportError(e: Throwable) {
    AppLog.error("导入异常", e)
}
