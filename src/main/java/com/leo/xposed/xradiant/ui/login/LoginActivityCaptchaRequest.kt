/*
 * Requests captcha data with no credentials first, and asks again with an authorization header
 * only when the server answers 403. Both attempts parse the body as a ResponseBody of string map.
 * A code of 200 returns its data, and codes other than 200, 403 or 511 become a failure Result. In
 * the first attempt, a 511 or any other error is logged and returned as a failure, except
 * certificate, unknown-host, SSL-handshake and stream-reset errors, which are rethrown. In the
 * second attempt, every exception reaches the caller.
 */
package com.leo.xposed.xradiant.ui.login

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.exception.NoLoginException
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.help.http.HttpClient
import com.leo.xposed.xradiant.help.http.get
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import kotlin.jvm.internal.Ref
import okhttp3.internal.http2.StreamResetException
import unnamed.AppLog
import unnamed.GsonProvider
import unnamed.HttpClientProvider

class LoginActivityCaptchaRequest(private val flag: Ref.BooleanRef, private val params: Map<String, String>) {
    suspend operator fun invoke(): Result<Map<String, String>?> {
        // 先请求公开接口，未登录时改用带授权的请求
        try {
            // flag.element chooses which base URL AuthHelper returns.
            val url = "${AuthHelper.getBaseUrl(flag.element)}auth/captcha"
            val result: Result<ResponseBody<Map<String, String>>>? = try {
                val text = HttpClient.execute(HttpClientProvider.get()) { get(url, params) }.body
                // A blank body gives a null result, so the code is null and the request ends in
                // the generic failure below.
                if (text.isNullOrBlank()) {
                    null
                } else {
                    val gson = GsonProvider.get()
                    val parsed = runCatching {
                        gson.fromJson<Any?>(
                            text,
                            object : TypeToken<ResponseBody<Map<String, String>>>() {}.type
                        ) as ResponseBody<Map<String, String>>
                    }
                    parsed.exceptionOrNull()?.let { AppLog.error(text, it) }
                    parsed
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // getOrThrow rethrows any transport or parse failure caught above, so the outer
            // handlers deal with it.
            val body = result?.getOrThrow()
            val code = body?.code
            if (code == 200) return Result.success(body?.data)
            if (code == 403) throw NoLoginException()
            // In this first attempt, the CaptchaException is caught by the generic handler below
            // and returned as a failure.
            if (code == 511) throw CaptchaException(body?.message ?: "验证码错误")
            AppLog.info("$code ${body?.message}")
            return Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
        } catch (e: NoLoginException) {
            // 未登录，继续走带授权的请求
        } catch (e: Exception) {
            // These connection-level errors are thrown out of invoke rather than returned as a
            // failure Result.
            if (e is CertPathValidatorException || e is UnknownHostException
                || e is SSLHandshakeException || e is StreamResetException) {
                throw e
            }
            AppLog.error(null, e)
            return Result.failure(e)
        }

        // Reached only after a 403; if AuthHelper.login returns null, the request ends in failure.
        val pair = AuthHelper.login(flag.element)
            ?: return Result.failure(NoStackTraceException("登录失败"))
        val url = pair.first + "auth/captcha"
        // The pair's first value is the base URL and the second is the authorization header value.
        val headers = LinkedHashMap<String, String>()
        headers["authorization"] = pair.second
        val result: Result<ResponseBody<Map<String, String>>>? = try {
            val text = HttpClient.execute(HttpClientProvider.get()) { get(url, params, headers) }.body
            if (text.isNullOrBlank()) {
                null
            } else {
                val gson = GsonProvider.get()
                val parsed = runCatching {
                    gson.fromJson<Any?>(
                        text,
                        object : TypeToken<ResponseBody<Map<String, String>>>() {}.type
                    ) as ResponseBody<Map<String, String>>
                }
                parsed.exceptionOrNull()?.let { AppLog.error(text, it) }
                parsed
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // No handler surrounds this attempt, so a 403, a 511 or a transport error all reach the
        // caller.
        val body = result?.getOrThrow()
        val code = body?.code
        if (code == 200) return Result.success(body?.data)
        if (code == 403) throw NoLoginException()
        if (code == 511) throw CaptchaException(body?.message ?: "验证码错误")
        AppLog.info("$code ${body?.message}")
        return Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
    }
}
