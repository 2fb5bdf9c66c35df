/*
 * Performs one GET of the user's config from the base URL chosen by flag, parses the body into
 * ResponseBody<String>, and maps its code to a Result. A 403 makes handle throw NoLoginException,
 * which sends control to a single re-login and second request. Four network exception types are
 * rethrown to the caller, and other exceptions become a logged failure.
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
import unnamed.GetHttpRequest
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import unnamed.HttpResponse
import unnamed.StringUtils

/**
 * 获取备份数据，登录失效时重新登录后再请求一次
 * @param flag 重试标识
 * @param queryParams 查询参数
 * @param headers 请求头
 */
internal class FetchBackupJsonBlock(
    private val flag: Ref.BooleanRef,
    private val queryParams: Map<String, String>,
    private val headers: LinkedHashMap<String, String>
) {
    suspend operator fun invoke(): Result<String?> {
        try {
            val url = "${AuthHelper.getBaseUrl(flag.element)}config/user/config"
            val response = HttpClient.execute(
                HttpClientProvider.get(),
                GetHttpRequest(url, queryParams, headers)
            )
            // handle may throw NoLoginException or CaptchaException, and parse rethrows malformed
            // JSON. Both reach the catch clauses below.
            return handle(parse(response))
        } catch (e: NoLoginException) {
            // Exceptions thrown from this catch block, including a second 403 or a network error,
            // are not caught by the sibling clause below and escape invoke.
            val pair = AuthHelper.login(flag.element) ?: return StringUtils.failure("登录失败")
            // The same headers map is passed to buildUrl and then sent with the repeated request.
            val updatedUrl =
                StringUtils.buildUrl(
                    pair.first,
                    "config/user/config",
                    headers,
                    "authorization",
                    pair.second
                )
            val response = HttpClient.execute(
                HttpClientProvider.get(),
                GetHttpRequest(updatedUrl, queryParams, headers)
            )
            return handle(parse(response))
        } catch (e: Exception) {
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
        // A null or blank body yields null, which handle sends to its else branch.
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
        // Example: an empty body gives a null body, so the code and message log as "null null" and
        // the failure message falls back to the default text.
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
