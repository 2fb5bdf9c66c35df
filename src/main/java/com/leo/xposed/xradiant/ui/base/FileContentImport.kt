/*
 * Imports a file's text as Mobile rows: the URI is resolved to a path, the whole file is read and
 * split, blank pieces are dropped, duplicates are removed, and all rows are inserted in one call,
 * with toasts on the fragment for failures and success.
 */
package com.leo.xposed.xradiant.ui.base

import android.net.Uri
import java.io.File
import com.leo.xposed.xradiant.data.entities.Mobile
import unnamed.AppContext
import unnamed.AppDatabase
import unnamed.PathUtils
import unnamed.ToastUtils
import unnamed.ValueConverter

/**
 * 从文件URI中读取文本，分割为子串列表，并插入数据库。
 *
 * 读取文件内容 → 分割 → 过滤空串与空白串 → 去重并映射为Mobile集合插入数据库
 *
 * @param fileUri 文件的URI地址
 * @param fragment 当前偏好设置界面，用于弹窗提示
 */
internal fun importFileContent(fileUri: Uri, fragment: BasePreferenceFragment) {
    // 将URI转换为实际路径
    val path =
        PathUtils.getPath(
            AppContext.get(),
            fileUri
        )
    // Without a path nothing is read.
    if (path == null) {
        ToastUtils.show(fragment, "无法获取文件路径")
        return
    }
    // 读取文件内容
    val fileContent = File(path).readText()
    // An empty file returns silently, with no toast.
    if (fileContent.isEmpty()) {
        return
    }
    // 分割文本
    val segments = ValueConverter.split(fileContent)

    if (segments.isEmpty()) {
        ToastUtils.show(fragment, "没有找到匹配的文本")
        return
    }

    // 过滤空串与空白串
    val numbers =
        segments.filter {
            it.isNotEmpty() && !it.isBlank()
        }

    // 去重后转化为实体并插入数据库
    numbers
        .distinct()
        .map {
            Mobile(it)
        }
        .toTypedArray()
        .also {
            AppDatabase
                .getInstance()
                .mobileDao
                .insert(*it)
            // The count reflects deduplicated rows: pieces a, a, b insert and report 2.
            ToastUtils.show(fragment, "导入成功：${it.size}个")
        }
}
