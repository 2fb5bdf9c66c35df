package com.leo.xposed.xradiant.help

import android.content.Context
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import kotlinx.coroutines.CoroutineScope
import unnamed.ConfirmDialogs
import unnamed.FormatUtils
import unnamed.StringUtils
import unnamed.UpdateConfirmListener
import unnamed.UpdateInfo

internal class ShowUpdateAvailable(
    private val context: Context,
    private val dialog: WaitDialog?,
) {

    suspend operator fun invoke(scope: CoroutineScope, updateInfo: UpdateInfo) {
        val i = updateInfo
        val newVersionInfoURL = i.newVersionInfoUrl
        val confirmDialogTitle = context.getString(R.string.discovered_a_new_version)
        val versionName = i.versionName
        val newVersionSize = i.size
        // Title reads "<new version text><versionName>(<size>)"
        val confirmDialogMessage = FormatUtils.appendSize(
            StringBuilder(confirmDialogTitle)
                .append(versionName)
                .append("("), newVersionSize, ")"
        )
        val changeLogURL = i.changeLogUrl
        // Same value as newVersionSize. The listener gets the raw size, while the message gets the
        // formatted text.
        val newVersionSize2 = i.size
        // The listener gets both URLs and the size, so the confirm action needs nothing more from
        // updateInfo.
        val updateConfirmListener = UpdateConfirmListener(
            dialog, context,
            newVersionInfoURL,
            changeLogURL,
            newVersionSize2
        )
        // The built version-and-size text goes in the message slot and the description follows.
        ConfirmDialogs.show(
            context, confirmDialogMessage,
            i.description, updateConfirmListener
        )
    }
}
