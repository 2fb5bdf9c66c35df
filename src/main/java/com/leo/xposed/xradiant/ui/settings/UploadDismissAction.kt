/*
 * Dismisses the fragment's wait dialog after BackupUploadAction returns in the backup coroutine.
 */
package com.leo.xposed.xradiant.ui.settings

/**
 * 上传结束后关闭等待对话框
 */
class UploadDismissAction(
    private val fragment: BackupRestorePreferenceFragment
) {

    suspend operator fun invoke(){
        fragment.waitDialog.dismiss()
    }
}
