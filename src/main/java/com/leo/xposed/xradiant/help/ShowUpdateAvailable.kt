/*
 * Turns an UpdateInfo into a confirmation dialog offering the update. The dialog message joins the
 * localized new-version text, the version name and the formatted size in parentheses, and the
 * update description is passed along with it.
 */
package com.leo.xposed.xradiant.help

import android.content.Context
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import kotlinx.coroutines.CoroutineScope
import unnamed.ConfirmDialogs
import unnamed.FormatUtils
import unnamed.UpdateConfirmListener
import unnamed.UpdateInfo

internal class ShowUpdateAvailable(
    private val context: Context,
    private val dialog: WaitDialog?,
) {

    suspend operator fun invoke(scope: CoroutineScope, updateInfo: UpdateInfo) {
        val newVersionInfoURL = updateInfo.newVersionInfoUrl
        val confirmDialogTitle = context.getString(R.string.discovered_a_new_version)
        val versionName = updateInfo.versionName
        val newVersionSize = updateInfo.size
        // Title reads "<new version text><versionName>(<size>)"
        val confirmDialogMessage = FormatUtils.appendSize(
            StringBuilder(confirmDialogTitle)
                .append(versionName)
                .append("("), newVersionSize, ")"
        )
        val changeLogURL = updateInfo.changeLogUrl
        // The listener receives the wait dialog, both URLs and the size as separate values, not
        // the whole UpdateInfo.
        val updateConfirmListener = UpdateConfirmListener(
            dialog, context,
            newVersionInfoURL,
            changeLogURL,
            newVersionSize
        )
        ConfirmDialogs.show(
            context, confirmDialogMessage,
            updateInfo.description, updateConfirmListener
        )
    }
}
