/*
 * Sends the backup JSON as a POST to the same config path used for fetching, following the same
 * flow. It parses the response body, maps its code, and re-logs in once on a 403. Four network
 * exception types are rethrown, and any other exception is returned as a logged failure. Success
 * carries the response's data field, which may be null.
 */
package com.leo.xposed.xradiant.ui.settings

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.exception.NoLoginException
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.help.http.HttpClient
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import kotlin.jvm.internal.Ref
import okhttp3.internal.http2.StreamResetException
import unnamed.AppLog
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import unnamed.HttpResponse
import unnamed.PostJsonRequest
import unnamed.StringUtils

/**
 * 上传备份数据，登录失效时重新登录后再请求一次
 * @param flag 重试标识
 * @param payload 要上传的 Json
 * @param headers 请求头
 */
internal class PostBackupJsonBlock(
    private val flag: Ref.BooleanRef,
    private val payload: String,
    private val headers: LinkedHashMap<String, String>
) {
        suspend operator fun invoke(): Result<String?> {
            try {
                // The base URL is joined to the path with no separator added.
                val url = "${AuthHelper.getBaseUrl(flag.element)}config/user/config"
                val response = HttpClient.execute(
                    HttpClientProvider.get(),
                    PostJsonRequest(url, headers, payload)
                )
                // Exceptions raised here by handle or parse go to the catch clauses below. A
                // repeated login is attempted only for NoLoginException.
                return handle(parse(response))
            } catch (e: NoLoginException) {
                // A null login result ends the call with StringUtils.failure instead of sending
                // again.
                val pair = AuthHelper.login(flag.element) ?: return StringUtils.failure("登录失败")
                val updatedUrl =
                    StringUtils.buildUrl(
                        pair.first,
                        "config/user/config",
                        headers,
                        "authorization",
                        pair.second
                    )
                // This second POST sits inside a catch block, so its exceptions, including a
                // repeated 403, propagate out of invoke rather than reaching the generic catch.
                val response = HttpClient.execute(
                    HttpClientProvider.get(),
                    PostJsonRequest(updatedUrl, headers, payload)
                )
                return handle(parse(response))
            } catch (e: Exception) {
                // The four listed types leave invoke as thrown exceptions for RetryUtil.retry to
                // see. Every other Exception becomes Result.failure.
                when (e) {
                    is CertPathValidatorException,
                    is UnknownHostException,
                    is SSLHandshakeException,
                    is StreamResetException -> throw e
                    else -> {
                        AppLog.error(null, e)
                        return Result.failure(e)
                    }
                }
            }
        }

        /** 解析体 */
        private fun parse(response: HttpResponse): ResponseBody<String>? {
            val json = response.body
            // Blank or null bodies become null. Malformed JSON is logged with the raw text and
            // then rethrown by getOrThrow.
            return if (json.isNullOrBlank()) null
            else runCatching {
                GsonProvider.get().fromJson<Any>(
                    json,
                    object : TypeToken<ResponseBody<String>>() {}.type
                ) as ResponseBody<String>
            }.onFailure {
                AppLog.error(json, it)
            }.getOrThrow()
        }

        /** 统一处理业务状态码 */
        private fun handle(body: ResponseBody<String>?): Result<String?> {
            // Example: code 200 returns data even if it is null. Code 500 with message "busy" logs
            // "500 busy" and returns NoStackTraceException("busy").
            return when (body?.code) {
                200 -> Result.success(body.data)
                403 -> throw NoLoginException()
                511 -> throw CaptchaException(body.message ?: "验证码错误")
                else -> {
                    AppLog.info("${body?.code} ${body?.message}")
                    Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
                }   // 网关或业务层其他错误
            }
        }
}
