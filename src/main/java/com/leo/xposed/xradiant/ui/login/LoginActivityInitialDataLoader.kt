package com.leo.xposed.xradiant.ui.login

import android.app.Activity
import com.leo.xposed.xradiant.databinding.ActivityLoginBinding
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import unnamed.runOnMain

/**
 * All three reads start together. The page closes early only when not opened with "from", a login
 * was recorded today and the token is non-empty.
 */
class LoginActivityInitialDataLoader(private val fromIntent: Boolean, private val activity: LoginActivity, private val binding: ActivityLoginBinding) {
    suspend operator fun invoke(): Unit = coroutineScope {
        val userInfoE = async { LoginActivityUserDefFetch()() }
        val recordE = async { LoginActivityRecordDefFetch(activity)() }
        val runDataE = async { LoginActivityRunDefFetch()() }

        // 今日已登录且 token 仍在时直接结束登录页
        if (!fromIntent && recordE.await()) {
            val data = runDataE.await()?.data
            if (!data.isNullOrEmpty()) {
                runOnMain {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                return@coroutineScope
            }
        }

        // Without a stored user the form stays empty and no captcha is requested.
        val userinfo = userInfoE.await() ?: return@coroutineScope
        // Set before the field is filled, so login() sees the prefilled password as already
        // encoded.
        activity.password = userinfo.password
        runOnMain {
            binding.username.setText(userinfo.userId)
            binding.password.setText(userinfo.password)
            activity.showCaptcha()
        }
    }
}
