package com.leo.xposed.xradiant.ui.login

import com.leo.xposed.xradiant.databinding.ActivityLoginBinding
import com.leo.xposed.xradiant.utils.repeatLimit
import kotlin.jvm.internal.Ref
import unnamed.captchaBitmap
import unnamed.runOnMain

/**
 * Stores the captcha "key" as the image tag that login() sends. It is null when every attempt
 * fails.
 */
class LoginActivityCaptchaLoader(private val binding: ActivityLoginBinding) {
    suspend operator fun invoke() {
        val payload = emptyMap<String, String>()
        // Starts true for the first attempt, and the retry callback sets it to false to switch the
        // base URL.
        val fail = Ref.BooleanRef().apply { element = true }
        // 最多请求 3 次，每次间隔 500 毫秒，失败后切换请求地址
        val captcha1 = repeatLimit(3, 500L, { fail.element = false }) {
            LoginActivityCaptchaRequest(fail, payload)()
        }
        val captcha = captcha1?.getOrNull()

        runOnMain {
            binding.ivCaptcha.tag = captcha?.get("key")
            binding.ivCaptcha.setImageBitmap(captchaBitmap(captcha))
        }
    }
}
