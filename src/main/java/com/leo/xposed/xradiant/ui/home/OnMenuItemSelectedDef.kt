/*
 * Posts all stored actions as JSON to the server's Action config endpoint and turns the reply into
 * a success or an exception. run loads the actions from the database, sends the saved token as the
 * authorization header and makes the request inside RetryUtil.retry. A 403 reply leads to a fresh
 * login and one resend with the new credentials. Network-level faults are rethrown, other errors
 * become a failed Result, and whatever retry hands back is unwrapped with getOrThrow.
 */
package com.leo.xposed.xradiant.ui.home

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.exception.NoLoginException
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.help.http.HttpClient
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import com.leo.xposed.xradiant.utils.RetryUtil
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import okhttp3.internal.http2.StreamResetException
import unnamed.AppDatabase
import unnamed.AppLog
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import unnamed.PostJsonRequest
import unnamed.StringUtils
import unnamed.getRuntimeInfo

internal class OnMenuItemSelectedDef{

    /**
     * Returns true only when nothing is thrown, and the data string from a 200 reply is not
     * returned.
     */
    suspend fun run(): Boolean {

        val actions = AppDatabase.getInstance().actionDao.getAll()
        val json = GsonProvider.get().toJson(actions)
        // With no saved token, an empty authorization value is sent.
        val token = getRuntimeInfo("token")?.data ?: ""
        // A mutable map, which the login branch passes to buildUrl together with the header key.
        val headerMap: MutableMap<String, String> = linkedMapOf("authorization" to token)
        var useCache = true
        // The failure hook clears useCache before a retry, so getBaseUrl and login measure the servers again.
        RetryUtil.retry<String>(
            maxRetry = 1,
            delayMillis = 500,
            { useCache = false }
        ) {
            try {
                val url = AuthHelper.getBaseUrl(useCache) + "config/app?name=Action"
                // null when the server sent an empty body
                val parsed: Result<ResponseBody<String>>? = try {
                    val text = HttpClient.execute(HttpClientProvider.get(), PostJsonRequest(url, headerMap, json)).body
                    if (text.isNullOrBlank()) {
                        null
                    } else {
                        val gson = GsonProvider.get()
                        runCatching {
                            gson.fromJson<Any>(text, object : TypeToken<ResponseBody<String>>() {}.type) as ResponseBody<String>
                        }.onFailure { AppLog.error(text, it) }
                    }
                } catch (e: Throwable) {
                    // Transport failures are wrapped here instead of thrown, so getOrThrow below
                    // raises them inside the outer try, where the catch clauses sort them.
                    Result.failure(e)
                }
                // Example: an empty body gives parsed as null, so body and code are null and the
                // else branch returns a failure with the default message.
                val body = parsed?.getOrThrow()
                val code = body?.code
                when {
                    // A non-null code means body is non-null, so the !! cannot fail here.
                    code == 200 -> Result.success(body!!.data as String)
                    // Caught by the NoLoginException clause below, which logs in again and resends
                    // once.
                    code == 403 -> throw NoLoginException()
                    code == 511 -> throw CaptchaException(body!!.message ?: "验证码错误")
                    else -> {
                        AppLog.info("${body?.code} ${body?.message}")
                        Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
                    }
                }
            } catch (e: NoLoginException) {
                //刷新登录
                val login = AuthHelper.login(useCache)
                if (login == null) {
                    // A failed login is returned as this attempt's result rather than thrown.
                    return@retry StringUtils.failure("登录失败")
                } else {
                    // Built from the login result's first value, with headerMap, the header key
                    // and the login's second value passed along.
                    val loginUrl = StringUtils.buildUrl(
                        login.first,
                        "config/app?name=Action",
                        headerMap,
                        "authorization",
                        login.second
                    )
                    val parsed: Result<ResponseBody<String>>? = try {
                        val text = HttpClient.execute(
                            HttpClientProvider.get(),
                            PostJsonRequest(loginUrl, headerMap, json)
                        ).body
                        if (text.isNullOrBlank()) {
                            null
                        } else {
                            val gson = GsonProvider.get()
                            runCatching {
                                gson.fromJson<Any>(text, object : TypeToken<ResponseBody<String>>() {}.type) as ResponseBody<String>
                            }.onFailure { AppLog.error(text, it) }
                        }
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                    val body = parsed?.getOrThrow()
                    val code = body?.code
                    when {
                        code == 200 -> Result.success(body!!.data as String)
                        // Exceptions thrown in this branch, this one and the 511 one below, are
                        // raised inside a catch clause, so the Exception clause that follows does
                        // not handle them and they leave the retry block.
                        code == 403 -> throw NoLoginException()
                        code == 511 -> throw CaptchaException(body!!.message ?: "验证码错误")
                        else -> {
                            AppLog.info("${body?.code} ${body?.message}")
                            Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
                        }
                    }
                }
            } catch (e: Exception) {
                // connection-level errors propagate to the caller
                if (e is CertPathValidatorException || e is UnknownHostException
                    || e is SSLHandshakeException || e is StreamResetException
                ) {
                    // These skip the log below and never become a failed Result here.
                    throw e
                }
                AppLog.error(null, e)
                // Other exceptions, such as a parse failure raised by getOrThrow, are logged and
                // returned as a failed Result.
                Result.failure(e)
            }
        }?.getOrThrow()
        // Reached only when the unwrapped result held no failure.
        return true
    }


}
