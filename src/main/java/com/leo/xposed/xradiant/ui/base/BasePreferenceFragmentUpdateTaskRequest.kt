/*
 * Fetches the task list from "task/list" under the base URL, and on a not-logged-in reply logs in
 * and retries once with an authorization header. fetch turns the response text into a
 * ResponseBody, and result maps its code to a value or an exception. On the first attempt,
 * certificate, DNS, handshake and stream-reset errors are rethrown, while other exceptions are
 * logged and returned as a failure. The retry has no catch, so its exceptions reach the caller.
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
import okhttp3.internal.http2.StreamResetException
import unnamed.AppLog
import unnamed.GetHttpRequest
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException

class BasePreferenceFragmentUpdateTaskRequest(
    private val useCache: Boolean,
    private val params: Map<String, Any>,
    private val headers: MutableMap<String, String>
) {
    suspend operator fun invoke(): Result<List<TaskDto>> {
        try {
            val url = AuthHelper.getBaseUrl(useCache).toString() + "task/list"
            // A blank body gives null, which result treats as an unknown error. getOrThrow
            // rethrows request or parse failures into the catch below.
            val body = fetch {
                HttpClient.execute(HttpClientProvider.get(), GetHttpRequest(url, params, headers))
            }?.getOrThrow()
            // A 403 makes result throw NoLoginException, which lands in the first catch and falls
            // through to login.
            return result(body)
        } catch (e: NoLoginException) {
            // 未登录：登录后带上授权头重试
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

        val login = AuthHelper.login(useCache)
            ?: return Result.failure(NoStackTraceException("登录失败"))
        val (endpoint, token) = login
        val url = endpoint + "task/list"
        // This changes the caller's headers map, so the token stays in it after the call.
        headers["authorization"] = token
        val body = fetch {
            HttpClient.execute(HttpClientProvider.get(), GetHttpRequest(url, params, headers))
        }?.getOrThrow()
        return result(body)
    }

    // 请求并解析响应；响应体为空时返回 null
    private suspend fun fetch(request: suspend () -> Any): Result<ResponseBody<List<TaskDto>>>? {
        return try {
            // Any exception from the request, including a failed cast, is caught below and
            // returned as a failure.
            val text: String? = (request() as unnamed.HttpResponse).bodyOrNull
            if (text == null || text.isBlank()) {
                null
            } else {
                runCatching {
                    GsonProvider.get().fromJson<Any?>(
                        text,
                        object : TypeToken<ResponseBody<List<TaskDto>>>() {}.type
                    ) as ResponseBody<List<TaskDto>>
                }.onFailure {
                    // A parse failure is logged with the raw text and returned as a failed Result.
                    AppLog.error(text, it)
                }
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    private fun result(body: ResponseBody<List<TaskDto>>?): Result<List<TaskDto>> {
        return when (body?.code) {
            200 -> Result.success(body!!.data as List<TaskDto>)
            // 403 throws instead of returning, so invoke can log in and retry.
            403 -> throw NoLoginException()
            511 -> {
                throw CaptchaException(body!!.message ?: "验证码错误")
            }

            else -> {
                // A null body or any other code, such as 500, ends up here as a failure carrying
                // the server message.
                AppLog.info("${body?.code} ${body?.message}")
                Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
            }
        }
    }
}
