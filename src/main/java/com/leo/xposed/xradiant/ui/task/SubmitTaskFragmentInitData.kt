/*
 * Runs submit, then makes the sheet dismissible again on the main thread.
 */
package com.leo.xposed.xradiant.ui.task

import unnamed.runOnMain


internal suspend fun SubmitTaskFragment.submitThenAllowCancel() {
  submit()
  runOnMain { isCancelable = true }
}
