/*
 * Dismisses the wait dialog held by the given preference fragment.
 */
package com.leo.xposed.xradiant.ui.base

/**
 * 关闭遮罩
 */
internal fun dismissFileContentWait(fragment: BasePreferenceFragment) {
    fragment.lazyWaitDialog.value.dismiss()
}
