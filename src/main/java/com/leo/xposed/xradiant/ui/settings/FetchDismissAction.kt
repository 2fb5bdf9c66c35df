/*
 * Dismisses the fragment's wait dialog after BackupFetchAction returns in the restore coroutine.
 */
package com.leo.xposed.xradiant.ui.settings

/**
 * 获取结束后关闭等待对话框
 */
class FetchDismissAction(
    private val fragment: BackupRestorePreferenceFragment
) {

    suspend operator fun invoke(){
        fragment.waitDialog.dismiss()
    }
}
