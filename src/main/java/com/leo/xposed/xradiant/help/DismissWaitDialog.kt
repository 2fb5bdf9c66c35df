/*
 * Suspend callable that dismisses the wait dialog it was built with, or does nothing when that
 * dialog is null.
 */
package com.leo.xposed.xradiant.help

import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import kotlinx.coroutines.CoroutineScope

internal class DismissWaitDialog(
    private val dialog: WaitDialog?,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        dialog?.dismiss()
    }
}
