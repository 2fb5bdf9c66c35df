/*
 * Handles one login result from LoginViewModel. A failure shows its message as a toast, and a
 * success is passed to LoginActivity.save. In both cases the login button is turned back on and
 * the wait dialog is dismissed afterwards.
 */
package com.leo.xposed.xradiant.ui.login

import com.google.android.material.button.MaterialButton
import com.leo.xposed.xradiant.data.dto.LoggedInUser
import unnamed.ToastUtils
import unnamed.runOnMain

class LoginActivityInitJob(private val result: Result<LoggedInUser?>, private val activity: LoginActivity, private val button: MaterialButton) {
    suspend operator fun invoke() {
        if (result.isFailure) {
            // 处理登录失败的逻辑
            runOnMain { ToastUtils.show(activity, result.exceptionOrNull()?.message.orEmpty()) }
        } else {
            // 保存登录信息
            activity.save(result.getOrNull())
        }

        // Runs only after save returns, so the button stays disabled for the whole save.
        runOnMain { button.isEnabled = true }
        activity.waitDialog.dismiss()
    }
}
