/*
 * Fetches the donation list from the donate/list endpoint and retries once after a login when the
 * server answers 403. The first attempt uses AuthHelper's base URL. The parsed ResponseBody code
 * maps 200 to a successful Result of Donate entries, 511 to CaptchaException and anything else to
 * a logged failure. A 403 throws NoLoginException, which the outer catch absorbs so execution
 * continues into the login block and a second, authorized request. Connection-level errors such as
 * certificate, unknown host, TLS handshake or stream reset exceptions are rethrown rather than
 * returned as failures.
 */
package com.leo.xposed.xradiant.data

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.data.entities.Donate
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.exception.NoLoginException
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.help.http.HttpClient
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import okhttp3.internal.http2.StreamResetException
import unnamed.AppLog
import unnamed.GetHttpRequest
import unnamed.GsonProvider
import unnamed.StringUtils
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException

suspend fun loadDonateHttp(
    useCache: Ref.BooleanRef,
    query: Map<String, String>,
    headers: LinkedHashMap<String, String>
): Result<Any> {
    try {
        val baseUrl = AuthHelper.getBaseUrl(useCache.element)
        // Request and transport errors become Result.failure here. getOrThrow then rethrows them
        // so the outer catches decide between rethrowing and returning them.
        val result: Result<ResponseBody<List<Donate>>>? = try {
            val response = HttpClient.execute(
                Dispatchers.IO,
                GetHttpRequest(
                    "${baseUrl}donate/list",
                    query,
                    headers
                )
            )
            val text = response.body
            // An empty or whitespace-only body yields null, which lands in the else branch with
            // the default message and a null code in the log.
            if (text.isNullOrBlank()) null else {
                val gson = GsonProvider.get()
                // Failed JSON parsing is logged with the response text. Its exception then
                // surfaces through getOrThrow.
                runCatching {
                    gson.fromJson<ResponseBody<List<Donate>>>(
                        text,
                        object : TypeToken<ResponseBody<List<Donate>>>() {}.type
                    ) as ResponseBody<List<Donate>>
                }.onFailure { AppLog.error(text, it) }
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val body = result?.getOrThrow()

        return when (body?.code) {
            200 -> Result.success(body.data as List<Donate>)
            // Thrown so the catch below can switch to the login-and-retry path.
            403 -> throw NoLoginException()
            511 -> throw CaptchaException(body.message ?: "验证码错误")
            else -> {
                AppLog.error("${body?.code} ${body?.message}")
                Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
            }
        }
    } catch (e: NoLoginException) {
        // not logged in: log in and retry once below
    } catch (e: Exception) {
        // Only these exception types escape to the caller. All others are logged and wrapped in a
        // failed Result.
        when (e) {
            is CertPathValidatorException, is UnknownHostException, is SSLHandshakeException -> throw e
            is StreamResetException -> throw e
        }
        AppLog.error(null, e)

        return Result.failure(e)
    }

    // The login runs only after a 403 on the first attempt. If it returns null, the function
    // returns a failed Result and makes no second request.
    val authPair = AuthHelper.login(useCache.element)
        ?: return StringUtils.failure("登录失败")
    val baseUrl = authPair.first
    val token = authPair.second
    // The token from login goes into buildUrl together with the headers map and the authorization
    // key.
    val url = StringUtils.buildUrl(baseUrl, "donate/list", headers, "authorization", token)
    val result: Result<ResponseBody<List<Donate>>>? = try {
        val response = HttpClient.execute(
            Dispatchers.IO,
            GetHttpRequest(
                url,
                query,
                headers
            )
        )
        val text = response.body
        if (text.isNullOrBlank()) null else {
            val gson = GsonProvider.get()
            runCatching {
                gson.fromJson<ResponseBody<List<Donate>>>(
                    text,
                    object : TypeToken<ResponseBody<List<Donate>>>() {}.type
                ) as ResponseBody<List<Donate>>
            }.onFailure { AppLog.error(text, it) }
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }
    val body = result?.getOrThrow()

    return when (body?.code) {
        200 -> Result.success(body.data as List<Donate>)
        // A second 403 propagates NoLoginException to the caller, because the catch clauses guard
        // only the first attempt.
        403 -> throw NoLoginException()
        511 -> throw CaptchaException(body.message ?: "验证码错误")
        else -> {
            AppLog.error("${body?.code} ${body?.message}")
            Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
        }
    }
}
