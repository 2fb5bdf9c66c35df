/*
 * Reads the stored user, today's login record and the stored token at the same time when the
 * screen starts. If the screen was not opened with from=true, a login is recorded today and a
 * token is present, the screen closes with RESULT_OK. Otherwise the stored credentials fill the
 * form and a captcha fetch starts.
 */
package com.leo.xposed.xradiant.ui.login

import android.app.Activity
import com.leo.xposed.xradiant.databinding.ActivityLoginBinding
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import unnamed.runOnMain

class LoginActivityInitialDataLoader(private val fromIntent: Boolean, private val activity: LoginActivity, private val binding: ActivityLoginBinding) {
    suspend operator fun invoke(): Unit = coroutineScope {
        // All three reads start at once, and coroutineScope waits for all of them before it
        // returns.
        val userDeferred = async { LoginActivityUserDefFetch()() }
        val loggedInTodayDeferred = async { LoginActivityRecordDefFetch(activity)() }
        val tokenDeferred = async { LoginActivityRunDefFetch()() }

        // 今日已登录且 token 仍在时直接结束登录页
        if (!fromIntent && loggedInTodayDeferred.await()) {
            // A missing token row or an empty token falls through to filling the form.
            val token = tokenDeferred.await()?.data
            if (!token.isNullOrEmpty()) {
                runOnMain {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                return@coroutineScope
            }
        }

        val user = userDeferred.await() ?: return@coroutineScope
        // Set before the field is filled so that login() recognises the restored password as
        // already encoded.
        activity.password = user.password
        runOnMain {
            binding.username.setText(user.userId)
            binding.password.setText(user.password)
            // A captcha is loaded automatically only when a stored user exists.
            activity.showCaptcha()
        }
    }
}
