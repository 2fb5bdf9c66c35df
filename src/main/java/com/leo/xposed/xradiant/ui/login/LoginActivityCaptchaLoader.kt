/*
 * Fetches a captcha on a background job, retrying on failure, then shows the image in ivCaptcha
 * and stores the captcha key in its tag for login() to send with the typed code.
 */
package com.leo.xposed.xradiant.ui.login

import com.leo.xposed.xradiant.databinding.ActivityLoginBinding
import com.leo.xposed.xradiant.utils.RetryUtil
import kotlin.jvm.internal.Ref
import unnamed.captchaBitmap
import unnamed.runOnMain

class LoginActivityCaptchaLoader(private val binding: ActivityLoginBinding) {
    suspend operator fun invoke() {
        val payload = emptyMap<String, String>()
        // This flag is shared with every request attempt to choose the base URL; the retry
        // callback clears it, so later attempts pass false instead.
        val useCache = Ref.BooleanRef().apply { element = true }
        // 最多请求 3 次，每次间隔 500 毫秒，失败后切换请求地址
        val captchaResult = RetryUtil.retry(3, 500L, { useCache.element = false }) {
            LoginActivityCaptchaRequest(useCache, payload)()
        }
        // If every retry fails, the image view's tag is set to null and captchaBitmap receives
        // null.
        val captcha = captchaResult?.getOrNull()

        runOnMain {
            binding.ivCaptcha.tag = captcha?.get("key")
            binding.ivCaptcha.setImageBitmap(captchaBitmap(captcha))
        }
    }
}
