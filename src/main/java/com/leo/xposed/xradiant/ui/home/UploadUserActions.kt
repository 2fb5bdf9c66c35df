/*
 * Sends every stored user action as a JSON POST to a config endpoint, with the saved token as the
 * authorization header, and shows a success toast when the outcome is a success. Each pass runs
 * inside RetryUtil.retry, and its retry callback clears firstAttempt before the next pass, so
 * AuthHelper gets a different flag then. A 403 reply leads to a login and one more request to the
 * URL built from the login result. Certificate, DNS, TLS-handshake and stream-reset errors are
 * rethrown out of the block; other exceptions become failed Results.
 */
package com.leo.xposed.xradiant.ui.home

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.R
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
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http2.StreamResetException
import unnamed.AppDatabase
import unnamed.AppLog
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import unnamed.StringUtils
import unnamed.ToastUtils
import unnamed.getRuntimeInfo

suspend fun HomeFragment.uploadUserActions() {
    val userActions = AppDatabase.getInstance().userActionDao.getAll()
    val body = GsonProvider.get().toJson(userActions)
    // With no stored token the header is still sent, with an empty value; the map is mutable and
    // is also passed to StringUtils.buildUrl on the login path.
    val headers = linkedMapOf("authorization" to (getRuntimeInfo("token")?.data ?: ""))
    // Passed to the host and login lookups; cleared by the retry callback
    var firstAttempt = true
    RetryUtil.retry(maxRetry = 1, delayMillis = 500L, onRetry = { firstAttempt = false }) {
        val uri = "config/app?name=DefaultUserAction&type=app"

        // Posts the JSON body and parses the reply; null when the reply is empty
        suspend fun request(requestUrl: String): Result<ResponseBody<String>>? = try {
            val response = HttpClient.execute(HttpClientProvider.get()) {
                url(requestUrl)
                headers(headers.toHeaders())
                post(body.toRequestBody("application/json".toMediaType()))
            }
            val responseBody = response.body
            // A blank body yields null, which handle maps to the else branch: code null, so it
            // fails with the fallback message.
            if (responseBody.isNullOrBlank()) {
                null
            } else {
                val gson = GsonProvider.get()
                // A parse failure is logged together with the raw body and returned as a failed
                // Result.
                runCatching {
                    gson.fromJson(
                        responseBody,
                        object : TypeToken<ResponseBody<String>>() {}.type
                    ) as ResponseBody<String>
                }.onFailure {
                    AppLog.error(responseBody, it)
                }
            }
        } catch (e: Throwable) {
            // Transport errors are wrapped too, so they resurface from getOrThrow in handle and
            // reach the catch clauses below.
            Result.failure(e)
        }

        // Maps the reply code to the outcome of the call
        fun handle(result: Result<ResponseBody<String>>?): Result<String> {
            // getOrThrow rethrows any failure from request, so errors such as UnknownHostException
            // escape handle.
            val response = result?.getOrThrow()
            return when (response?.code) {
                200 -> Result.success(response?.data as String)
                403 -> throw NoLoginException()
                511 -> throw CaptchaException(response?.message ?: "验证码错误")
                else -> {
                    AppLog.info("${response?.code} ${response?.message}")
                    Result.failure(NoStackTraceException(response?.message ?: "未知网络问题"))
                }
            }
        }

        // Only a NoLoginException from this first request is caught; a 403 on the request after
        // login is thrown inside the catch clause and leaves the try.
        try {
            handle(request(AuthHelper.getBaseUrl(firstAttempt) + uri))
        } catch (noLogin: NoLoginException) {
            // A null login result ends this pass with a failed Result instead of throwing.
            val loginInfo = AuthHelper.login(firstAttempt) ?: return@retry StringUtils.failure("登录失败")
            val url = StringUtils.buildUrl(loginInfo.first, uri, headers, "authorization", loginInfo.second)
            handle(request(url))
        } catch (e: CertPathValidatorException) {
            throw e
        } catch (e: UnknownHostException) {
            throw e
        } catch (e: SSLHandshakeException) {
            throw e
        } catch (e: StreamResetException) {
            throw e
        } catch (e: Exception) {
            AppLog.error(null, e)
            Result.failure(e)
        }
    }?.onSuccess {
        ToastUtils.show(this, R.string.upload_success)
    }
}
