/*
 * Posts a JSON body to the base URL plus the path and converts the reply into a Result, mirroring
 * the GET helper. A 403 from extractData raises NoLoginException, which is caught once and leads
 * to loginAndSend, a single login followed by a resend. Certificate, DNS, handshake and
 * stream-reset exceptions are rethrown unchanged. Every other exception is logged and returned as
 * a failed Result.
 */
package com.leo.xposed.xradiant.utils

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.exception.NoLoginException
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.help.http.HttpClient
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import java.lang.reflect.Type
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import kotlin.jvm.internal.Ref
import okhttp3.internal.http2.StreamResetException
import unnamed.AppLog
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import unnamed.PostJsonRequest
import unnamed.StringUtils

internal suspend fun postJsonRetryBlock(
    enableCache: Ref.BooleanRef,
    url: String,
    body: String,
    headers: LinkedHashMap<String, String>,
): Result<Any?> {
    try {
        val prefix = AuthHelper.getBaseUrl(enableCache.element)
        val raw = HttpClient.execute(
            HttpClientProvider.get(), PostJsonRequest(
                prefix + url, headers, body
            )
        ).body
        // A blank reply gives null, which extractData reports as a failure. A malformed reply
        // makes getOrThrow rethrow the parse error into the generic catch.
        val result = parseBody(raw, object : TypeToken<ResponseBody<Any?>>() {}.type)?.getOrThrow()
        return extractData(result)
    } catch (err: NoLoginException) {
        // The server rejected the session: log in again and repeat the request once
        return loginAndSend(enableCache, url, body, headers)
    } catch (err: Exception) {
        when (err) {
            is CertPathValidatorException, is UnknownHostException,
            is SSLHandshakeException, is StreamResetException -> throw err
            else -> {
                AppLog.error(null, err)
                return Result.failure(err)
            }
        }
    }
}

private suspend fun loginAndSend(
    enableCache: Ref.BooleanRef,
    url: String,
    body: String,
    headers: LinkedHashMap<String, String>,
): Result<Any?> {
    // A null from login returns a failure before anything is sent. Otherwise the login's prefix
    // and token feed the rebuilt URL.
    val (prefix, token) = AuthHelper.login(enableCache.element) ?: return StringUtils.failure("登录失败")
    val req =
        PostJsonRequest(StringUtils.buildUrl(prefix, url, headers, "authorization", token), headers, body)
    val loginResp = HttpClient.execute(HttpClientProvider.get(), req).body
    // No catch surrounds this resend, so a repeated 403 or a parse error escapes
    // postJsonRetryBlock as an exception.
    val loginResult = parseBody(loginResp, object : TypeToken<ResponseBody<Any?>>() {}.type)?.getOrThrow()
    return extractData(loginResult)
}

// Returns null for an empty body; a parse failure is logged and returned as a failed result
private fun parseBody(raw: String?, type: Type): Result<ResponseBody<Any?>>? {
    if (raw.isNullOrBlank()) return null
    val gson = GsonProvider.get()
    return runCatching {
        gson.fromJson<Any>(raw, type) as ResponseBody<Any?>
    }.onFailure { AppLog.error(raw, it) }
}

/**
 * A 200 returns the data, even when it is null. A 403 throws NoLoginException and a 511 throws
 * CaptchaException. Anything else, including a missing response, logs code and message and fails
 * with the message or a fallback text.
 */
private fun extractData(response: ResponseBody<Any?>?): Result<Any?> {
    val code = response?.code
    return when {
        response != null && code == 200 -> Result.success(response.data)
        response != null && code == 403 -> throw NoLoginException()
        response != null && code == 511 -> throw CaptchaException(response.message ?: "验证码错误")
        else -> {
            AppLog.info("${response?.code} ${response?.message}")
            Result.failure(NoStackTraceException(response?.message ?: "未知网络问题"))
        }
    }
}
