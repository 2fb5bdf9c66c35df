/*
 * Downloads the DefaultUserAction config list, sending the runtime token as the authorization
 * header, and replaces every stored UserAction row with the result. RetryUtil makes up to three
 * attempts with 500 ms pauses. A 403 response leads to one login, then the same request and parse
 * are repeated with the new token. A 511 response becomes a CaptchaException. Certificate, DNS,
 * TLS handshake and stream-reset errors are rethrown, while other exceptions become failed
 * Results.
 */
package com.leo.xposed.xradiant.ui.home

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.exception.NoLoginException
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import com.leo.xposed.xradiant.help.http.HttpClient
import com.leo.xposed.xradiant.utils.RetryUtil
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import okhttp3.internal.http2.StreamResetException
import unnamed.AppDatabase
import unnamed.AppLog
import unnamed.GetHttpRequest
import unnamed.GsonProvider
import unnamed.RetryConfig
import unnamed.StringUtils
import unnamed.ToastUtils
import unnamed.getRuntimeInfo

/**
 * 规则同步（挂起）
 */
internal suspend fun HomeFragment.syncUserActions() {
    val queryParams: Map<String, String> = emptyMap()
    // With no runtime token the authorization header is still sent, with an empty value.
    val token = getRuntimeInfo("token")?.data ?: ""
    val headers = linkedMapOf("authorization" to token)
    // The same flag object goes to RetryConfig, and its element is read afresh on each attempt for
    // getBaseUrl and login.
    val flag = Ref.BooleanRef()
    flag.element = true

    val result = RetryUtil.retry(3, 500L, RetryConfig(flag)) {
        try {
            val url = AuthHelper.getBaseUrl(flag.element) + "config/app?name=DefaultUserAction"
            val parsed: Result<ResponseBody<List<UserAction>>>? = try {
                val text = HttpClient.execute(
                    Dispatchers.IO,
                    GetHttpRequest(url, queryParams, headers)
                ).body
                // A blank body yields null, which reaches the else branch below as a failed Result
                // rather than an exception.
                if (text.isNullOrBlank()) {
                    null
                } else {
                    val gson = GsonProvider.get()
                    // A parse failure is logged with the raw text and kept as a failed Result,
                    // which getOrThrow below rethrows.
                    runCatching {
                        val type = object : TypeToken<ResponseBody<List<UserAction>>>() {}.type
                        gson.fromJson<Any>(text, type) as ResponseBody<List<UserAction>>
                    }.onFailure { AppLog.error(text, it) }
                }
            } catch (error: Throwable) {
                // Network errors are wrapped here and rethrown by getOrThrow. For example, an
                // UnknownHostException becomes a failure, getOrThrow throws it, and the outer
                // Exception handler throws it again.
                Result.failure(error)
            }

            val json = parsed?.getOrThrow()
            // For example, a blank body gives json null, so the debug log reads "null null" and
            // the failure carries the default message.
            when (json?.code) {
                200 -> Result.success(json.data as List<UserAction>)
                // Thrown so the NoLoginException handler below logs in and repeats the request.
                403 -> throw NoLoginException()
                511 -> throw CaptchaException(json.message ?: "验证码错误")
                else -> {
                    AppLog.debug("${json?.code} ${json?.message}")
                    Result.failure(NoStackTraceException(json?.message ?: "未知网络问题"))
                }
            }
        } catch (e: NoLoginException) {
            // 未登录：重新登录后带上新的授权再请求一次
            val login = AuthHelper.login(flag.element)
                ?: return@retry StringUtils.failure("登录失败")
            // Reached only when login returned non-null; the pair supplies the new base URL and
            // token.
            val (baseUrl, loginToken) = login
            val url = StringUtils.buildUrl(
                baseUrl,
                "config/app?name=DefaultUserAction",
                headers,
                "authorization",
                loginToken
            )
            val parsed: Result<ResponseBody<List<UserAction>>>? = try {
                val text = HttpClient.execute(
                    Dispatchers.IO,
                    GetHttpRequest(url, queryParams, headers)
                ).body
                if (text.isNullOrBlank()) {
                    null
                } else {
                    val gson = GsonProvider.get()
                    runCatching {
                        val type = object : TypeToken<ResponseBody<List<UserAction>>>() {}.type
                        gson.fromJson<Any>(text, type) as ResponseBody<List<UserAction>>
                    }.onFailure { AppLog.error(text, it) }
                }
            } catch (error: Throwable) {
                Result.failure(error)
            }

            val json = parsed?.getOrThrow()
            when (json?.code) {
                200 -> Result.success(json.data as List<UserAction>)
                // A second 403 is thrown from inside a catch block, so the sibling Exception
                // handler does not catch it and it leaves the retry block.
                403 -> throw NoLoginException()
                511 -> throw CaptchaException(json.message ?: "验证码错误")
                else -> {
                    AppLog.debug("${json?.code} ${json?.message}")
                    Result.failure(NoStackTraceException(json?.message ?: "未知网络问题"))
                }
            }
        } catch (e: Exception) {
            // 证书、域名解析和连接重置类错误交给上层处理
            if (e is CertPathValidatorException || e is UnknownHostException
                || e is SSLHandshakeException || e is StreamResetException
            ) {
                throw e
            }
            // Any other exception is logged and returned as a failed attempt instead of being
            // thrown.
            AppLog.error(null, e)
            Result.failure(e)
        }
    }

    // A null result or a failure leaves the table untouched and shows no toast. On success all
    // rows are deleted before the list is inserted, so an empty list clears the table.
    result?.getOrNull()?.let { list ->
        AppDatabase.getInstance().userActionDao.deleteAll()
        AppDatabase.getInstance().userActionDao.insert(*list.toTypedArray())
        ToastUtils.show(this@syncUserActions, R.string.rest_success)
    }
}
