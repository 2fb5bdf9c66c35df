/*
 * Fetches the user's task list from a remote service and turns the JSON reply into a Result. The
 * first request uses the caller's headers; if the reply has code 403, the resulting
 * NoLoginException triggers one login and a second request built from the login result.
 * Certificate, host lookup, TLS handshake and stream reset errors are rethrown, while other
 * failures on the first attempt are logged and returned as a failed Result.
 */
package com.leo.xposed.xradiant.ui.base

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.data.dto.TaskDto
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
import unnamed.StringUtils

internal suspend fun cloudTaskHttpRequest(
    useCache: Ref.BooleanRef,
    params: Map<String, Any?>,
    headers: LinkedHashMap<String, String>
): Result<List<TaskDto>> {
    try {
        val url = AuthHelper.getBaseUrl(useCache.element) + "task/list?type=user"
        // getOrThrow rethrows a parse error into the generic catch below. A blank body gives null
        // instead, which handleTaskResponse treats as an unknown code.
        val body = parseTaskBody(
            HttpClient.execute(HttpClientProvider.get(), GetHttpRequest(url, params, headers)).body
        )?.getOrThrow()
        return handleTaskResponse(body)
    } catch (e: NoLoginException) {
        // Not logged in: log in again below and repeat the request once
    } catch (e: Exception) {
        // These network errors propagate to the caller instead of becoming a failed Result.
        when (e) {
            is CertPathValidatorException, is UnknownHostException, is SSLHandshakeException, is StreamResetException -> throw e
            else -> {
                AppLog.error(null, e)
                return Result.failure(e)
            }
        }
    }
    // The second request has no try block, so any exception from it propagates, including a second
    // NoLoginException or a CaptchaException.
    val loginResult = AuthHelper.login(useCache.element) ?: return StringUtils.failure("登录失败")
    val url = StringUtils.buildUrl(loginResult.first, "task/list?type=user", headers, "authorization", loginResult.second)
    val body = parseTaskBody(
        HttpClient.execute(HttpClientProvider.get(), GetHttpRequest(url, params, headers)).body
    )?.getOrThrow()
    return handleTaskResponse(body)
}

/**
 * Returns null for null or blank input. Otherwise it returns a Result holding either the parsed
 * body or the parse error, and logs the error together with the raw JSON.
 */
private fun parseTaskBody(json: String?): Result<ResponseBody<List<TaskDto>>>? {
    if (json.isNullOrBlank()) return null
    val gson = GsonProvider.get()
    val result = runCatching {
        gson
            .fromJson<Any?>(
                json,
                object : TypeToken<ResponseBody<List<TaskDto>?>?>() {}.type
            ) as ResponseBody<List<TaskDto>>
    }
    result.exceptionOrNull()?.let { AppLog.error(json, it) }
    return result
}

/**
 * Code 200 with a body gives its data. A reply of {code: 500, message: "x"} logs "500 x" and
 * returns a failure with the message "x". A null body takes the same path with the fallback
 * message.
 */
private fun handleTaskResponse(body: ResponseBody<List<TaskDto>>?): Result<List<TaskDto>> {
    val code = body?.code
    if (body != null && code == 200) {
        return Result.success(body.data as List<TaskDto>)
    }
    return when (code) {
        403 -> throw NoLoginException()
        511 -> throw CaptchaException(body?.message ?: "验证码错误")
        else -> {
            AppLog.info("${body?.code} ${body?.message}")
            Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
        }
    }
}
