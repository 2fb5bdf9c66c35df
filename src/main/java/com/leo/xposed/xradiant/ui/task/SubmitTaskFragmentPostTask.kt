package com.leo.xposed.xradiant.ui.task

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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http2.StreamResetException
import unnamed.AppLog
import unnamed.GsonProvider
import unnamed.StringUtils
import unnamed.HttpClientProvider

/**
 * Posts the task JSON to task/add. A NoLoginException logs in again and posts once more. The listed
 * network exceptions are rethrown, and any other exception becomes a failed Result.
 */
internal suspend fun postTask(
  retryFlag: Boolean,
  requestBody: String,
  headers: LinkedHashMap<String, String>
): Result<Any?> {
  try {
    val requestUrl = "${AuthHelper.getBaseUrl(retryFlag)}task/add"
    // Request and parse errors become a failure here. getOrThrow rethrows them into the outer
    // catches.
    val result = try {
      val response = HttpClient.execute(HttpClientProvider.get()) {
        url(requestUrl)
        headers.forEach { (key, value) -> addHeader(key, value) }
        post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
      }
      parseResponseBody(response.body)
    } catch (e: Throwable) {
      Result.failure(e)
    }
    // A blank body gives null, which toTaskResult reports as a failure with the generic network
    // message.
    return toTaskResult(result?.getOrThrow())
  } catch (e: NoLoginException) {
    // Not logged in: log in again and post with the new authorization
    val (baseUrl, token) =
      AuthHelper.login(retryFlag) ?: return StringUtils.failure("登录失败")
    val finalUrl = StringUtils.buildUrl(baseUrl, "task/add", headers, "authorization", token)
    val result = try {
      val response = HttpClient.execute(HttpClientProvider.get()) {
        url(finalUrl)
        headers.forEach { (key, value) -> addHeader(key, value) }
        post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
      }
      parseResponseBody(response.body)
    } catch (e: Throwable) {
      Result.failure(e)
    }
    return toTaskResult(result?.getOrThrow())
  } catch (e: Exception) {
    // These are thrown on to the caller instead of being wrapped in a Result.
    if (e is CertPathValidatorException
      || e is UnknownHostException
      || e is SSLHandshakeException
      || e is StreamResetException
    ) {
      throw e
    }
    AppLog.error(null, e)
    return Result.failure(e)
  }
}

/**
 * Returns null for a missing or blank body rather than a failure.
 */
private fun parseResponseBody(json: String?): Result<ResponseBody<Any>>? {
  if (json == null || json.isBlank()) {
    return null
  }
  val gson = GsonProvider.get()
  return runCatching {
    gson.fromJson<Any>(json, object : TypeToken<ResponseBody<Any>>() {}.type) as ResponseBody<Any>
  }.onFailure {
    AppLog.error(json, it)
  }
}

private fun toTaskResult(body: ResponseBody<Any>?): Result<Any?> {
  val unknownNetworkError = "未知网络问题"
  val captchaError = "验证码错误"

  // 403 throws so postTask can log in and post again. 511 reports a captcha error. Any other
  // code, or no body, is logged and returned as a failure.
  return when (body?.code) {
    200 -> Result.success(body?.data)
    403 -> throw NoLoginException()
    511 -> throw CaptchaException(body?.message ?: captchaError)
    else -> {
      AppLog.info("${body?.code} ${body?.message}")
      Result.failure(NoStackTraceException(body?.message ?: unknownNetworkError))
    }
  }
}
