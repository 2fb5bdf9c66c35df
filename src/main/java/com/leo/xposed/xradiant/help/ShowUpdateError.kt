/*
 * Turns a failed update check into a toast. The toast shows the localized check-for-updates label,
 * then a newline, then the error's localized message.
 */
package com.leo.xposed.xradiant.help

import android.content.Context
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import kotlinx.coroutines.CoroutineScope
import unnamed.AppContext
import unnamed.StringUtils
import unnamed.ToastUtils

internal class ShowUpdateError(
    private val context: Context,
    private val dialog: WaitDialog?,
) {

    suspend operator fun invoke(scope: CoroutineScope, error: Throwable) {
        // The label is read through the application context, but the toast is shown with the
        // context passed to the constructor.
        val appContext = AppContext.get()
        val finalError = StringUtils.join(
            appContext.getString(R.string.check_for_updates),
            "\n",
            error.localizedMessage
        )
        // Only reported when the check was started with a visible wait dialog
        if (dialog != null) {
            ToastUtils.show(context, finalError)
        }
    }
}
