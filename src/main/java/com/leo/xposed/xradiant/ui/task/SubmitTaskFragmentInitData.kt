package com.leo.xposed.xradiant.ui.task

import unnamed.UiThreadUtil

/**
 * isCancelable is restored only after submit returns normally.
 */
internal suspend fun SubmitTaskFragment.submitThenAllowCancel() {
  submit()
  UiThreadUtil.runOnUiThread { isCancelable = true }
}
