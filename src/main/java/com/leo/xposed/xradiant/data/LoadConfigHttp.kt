/*
 * Fetches the app's extension config list from the config/app endpoint and retries once after
 * logging in. A first GET goes to the base URL from AuthHelper. Its body is parsed with Gson into
 * a ResponseBody of Extensions, and the body's code decides the outcome. A 403 raises
 * NoLoginException, which the outer catch swallows, so control drops to the login step and the
 * same request runs once more with the login's base URL and token. Certificate, DNS, TLS handshake
 * and stream reset errors propagate to the caller, and other exceptions are logged and returned as
 * a failed Result.
 */
package com.leo.xposed.xradiant.data

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.data.entities.Extensions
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

suspend fun loadConfigHttp(
    useCache: Ref.BooleanRef,
    query: Map<String, String>,
    headers: LinkedHashMap<String, String>
): Result<Any> {
    try {
        // useCache.element selects the base URL here, and the same flag is passed to login for the
        // retry.
        val baseUrl = AuthHelper.getBaseUrl(useCache.element)
        // Any throwable from the request is wrapped as a failure here, and getOrThrow below
        // rethrows it so the outer catch clauses sort it. The result is null only for a blank
        // body.
        val result: Result<ResponseBody<List<Extensions>>>? = try {
            val response = HttpClient.execute(
                Dispatchers.IO,
                GetHttpRequest(
                    "${baseUrl}config/app",
                    query,
                    headers
                )
            )
            val text = response.body
            // A blank body gives null, so body?.code is null and the else branch returns a failure
            // with the default message.
            if (text.isNullOrBlank()) null else {
                val gson = GsonProvider.get()
                // A parse error is logged with the raw text, then rethrown by getOrThrow, so the
                // outer catch logs it again and returns it as a failure.
                runCatching {
                    gson.fromJson<ResponseBody<List<Extensions>>>(
                        text,
                        object : TypeToken<ResponseBody<List<Extensions>>>() {}.type
                    ) as ResponseBody<List<Extensions>>
                }.onFailure { AppLog.error(text, it) }
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val body = result?.getOrThrow()

        return when (body?.code) {
            200 -> Result.success(body.data as MutableList<Extensions>)
            // The NoLoginException clause below catches this, and that is the only path that leads
            // to the login and retry.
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
        // These network and certificate errors are rethrown to the caller instead of being
        // returned as failures. Every other Exception is logged.
        when (e) {
            is CertPathValidatorException, is UnknownHostException, is SSLHandshakeException -> throw e
            is StreamResetException -> throw e
        }
        AppLog.error(null, e)

        return Result.failure(e)
    }

    // This point is reached only after a 403. A null from login ends with a failed Result and no
    // second request.
    val authPair = AuthHelper.login(useCache.element)
        ?: return StringUtils.failure("登录失败")
    val baseUrl = authPair.first
    val token = authPair.second
    // The retry URL is built from the login's base URL and token, not from getBaseUrl.
    val url = StringUtils.buildUrl(baseUrl, "config/app", headers, "authorization", token)
    val result: Result<ResponseBody<List<Extensions>>>? = try {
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
                gson.fromJson<ResponseBody<List<Extensions>>>(
                    text,
                    object : TypeToken<ResponseBody<List<Extensions>>>() {}.type
                ) as ResponseBody<List<Extensions>>
            }.onFailure { AppLog.error(text, it) }
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }
    val body = result?.getOrThrow()

    return when (body?.code) {
        200 -> Result.success(body.data as MutableList<Extensions>)
        // On the retry a 403 is not caught in this function, so NoLoginException reaches the
        // caller and no further login is attempted.
        403 -> throw NoLoginException()
        511 -> throw CaptchaException(body.message ?: "验证码错误")
        else -> {
            AppLog.error("${body?.code} ${body?.message}")
            Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
        }
    }
}
