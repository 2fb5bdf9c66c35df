/*
 * Fetches the Foundation task list with one GET request, parses the JSON reply into a ResponseBody
 * and turns its status code into a Result. A 403 reply makes bodyToResult throw NoLoginException.
 * The handler for it logs in through AuthHelper, writes the new token into the caller's headers
 * map and sends the request once more. Four transport exceptions are rethrown so that the caller
 * sees them. Any other exception from the first attempt is logged and returned as a failure.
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
import java.lang.reflect.Type
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import kotlin.jvm.internal.Ref
import okhttp3.internal.http2.StreamResetException
import unnamed.AppLog
import unnamed.GetHttpRequest
import unnamed.GsonProvider
import unnamed.HttpClientProvider

suspend fun foundationTaskHttpRequest(
    useCache: Ref.BooleanRef,
    queryParameter: Map<String, String>,
    headers: LinkedHashMap<String, String>
): Result<List<TaskDto>> {
    return try {
        // The useCache flag is passed to AuthHelper so it can choose the URL prefix.
        val url = AuthHelper.getBaseUrl(useCache.element) + "task/list?type=Foundation"
        val response =
                HttpClient.execute(
                        HttpClientProvider.get(),
                        GetHttpRequest(
                                url,
                                queryParameter,
                                headers
                        )
                )
        // This call can throw NoLoginException or CaptchaException, and the catch clauses below
        // decide what happens to each.
        bodyToResult(
                parseTaskBody(
                        response.body,
                        object : TypeToken<ResponseBody<List<TaskDto>>>() {}.type
                )
        )
    } catch (e: NoLoginException) {
        // Not logged in: fetch fresh credentials and send the request once more
        val (prefixUrl, header) =
                AuthHelper.login(useCache.element)
                        ?: return Result.failure(NoStackTraceException("登录失败"))
        // headers is the caller's own map, so the new token is still in it after this function
        // returns.
        headers["authorization"] = header
        val request =
                GetHttpRequest(
                        prefixUrl + "task/list?type=Foundation",
                        queryParameter,
                        headers
                )
        // Exceptions thrown in this handler are not caught by the sibling catch below, so a second
        // 403 escapes this function as NoLoginException.
        val retryResponse =
                HttpClient.execute(
                        HttpClientProvider.get(),
                        request
                )
        bodyToResult(
                parseTaskBody(
                        retryResponse.body,
                        object : TypeToken<ResponseBody<List<TaskDto>>>() {}.type
                )
        )
    } catch (e: Exception) {
        // These transport failures are thrown again rather than wrapped in a Result.
        when (e) {
            is CertPathValidatorException,
            is UnknownHostException,
            is SSLHandshakeException,
            is StreamResetException -> throw e
            else -> {
                AppLog.error(null, e)
                Result.failure(e)
            }
        }
    }
}

/**
 * A null or blank body gives null, which bodyToResult turns into a failure with the fallback
 * message. Malformed JSON is logged with the raw body and then thrown again.
 */
private fun parseTaskBody(body: String?, type: Type): ResponseBody<List<TaskDto>>? {
    if (body.isNullOrBlank()) return null
    return kotlin.runCatching {
        GsonProvider.get().fromJson<ResponseBody<List<TaskDto>>>(body, type)
                as ResponseBody<List<TaskDto>>
    }.onFailure {
        AppLog.error(body, it)
    }.getOrThrow()
}

private fun bodyToResult(
        responseBody: ResponseBody<List<TaskDto>>?
): Result<List<TaskDto>> {
    // Code 200 gives success with data, 403 throws, 511 throws with the server message, and any
    // other code or a null body gives a failure.
    return if (responseBody?.code == 200) {
        Result.success(responseBody.data as List<TaskDto>)
    } else if (responseBody?.code == 403) {
        throw NoLoginException()
    } else if (responseBody?.code == 511) {
        throw CaptchaException(responseBody.message ?: "验证码错误")
    } else {
        AppLog.info("${responseBody?.code} ${responseBody?.message}")
        Result.failure(
                NoStackTraceException(responseBody?.message ?: "未知网络问题")
        )
    }
}
