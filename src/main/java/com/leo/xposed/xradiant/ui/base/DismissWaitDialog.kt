/*
 * Dismisses the wait dialog that lazyWaitDialog holds for this fragment.
 */
package com.leo.xposed.xradiant.ui.base

suspend fun BasePreferenceFragment.dismissWaitDialog() {
    lazyWaitDialog.value.dismiss()
}
