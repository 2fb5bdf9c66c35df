/*
 * Uploads all stored menus as JSON to the menu config endpoint, but only after an async check
 * agrees, and shows a success toast afterwards. run awaits the check first, then starts a second
 * async job that serializes the menu rows, sets the runtime token as authorization and posts
 * through RetryUtil.retry. Each attempt parses the reply into a ResponseBody. Code 200 yields its
 * data, 403 triggers a login and one re-post, 511 raises a captcha error, and any other reply
 * becomes a logged failure. useCache is shared between the retry config and every attempt's URL
 * choice.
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import okhttp3.internal.http2.StreamResetException
import unnamed.AppDatabase
import unnamed.AppLog
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import unnamed.PostJsonRequest
import unnamed.RetryConfig
import unnamed.StringUtils
import unnamed.ToastUtils
import unnamed.getRuntimeInfo

class MenuSyncJob(private val fragment: HomeFragment) {

    suspend fun run(scope: CoroutineScope) {
        val observeMenusTask =
            scope.async { OnMenuItemSelectedDef().run() }
        // When this is false, or the observe task fails, the menus are not uploaded and no toast is shown.
        val shouldUpload = observeMenusTask.await()
        if (!shouldUpload) return
        // Starts only once the observe task has decided that the upload is wanted.
        val uploadMenusTask = scope.async {
            val menus = AppDatabase.getInstance().getMenuDao().getAll()
            val apiJson = GsonProvider.get().toJson(menus)
            val infoToken = getRuntimeInfo("token")
            // When no runtime token is found, the authorization header is still sent, with an
            // empty value.
            val authToken = infoToken?.data ?: ""
            val headers = LinkedHashMap<String, String>()
            headers["authorization"] = authToken
            // Shared with the retry condition, which may change it between attempts
            val useCache = Ref.BooleanRef()
            // Starts true, so the first attempt builds its URL from getBaseUrl(true).
            useCache.element = true
            val retryConfig = RetryConfig(useCache)
            val uploadResponse =
                RetryUtil.retry<String?>(1, 500, retryConfig, {
                    try {
                        // The URL is rebuilt on every attempt so that a changed useCache picks the
                        // other base URL.
                        val postUrl = AuthHelper.getBaseUrl(useCache.element) + "config/app?name=Menu"
                        // Three outcomes: null for a blank reply, a failure carrying any request
                        // or parse exception, or the parsed body. Parse failures are also logged
                        // together with the raw reply text.
                        val parsed: Result<ResponseBody<String>>? = try {
                            val request = PostJsonRequest(postUrl, headers, apiJson)
                            val response = HttpClient.execute(HttpClientProvider.get(), request)
                            val responseText = response.body
                            if (responseText == null || responseText.isBlank()) {
                                null
                            } else {
                                val gson = GsonProvider.get()
                                runCatching {
                                    @Suppress("UNCHECKED_CAST")
                                    gson.fromJson<Any?>(
                                        responseText,
                                        object : TypeToken<ResponseBody<String>>() {}.type
                                    ) as ResponseBody<String>
                                }.onFailure { AppLog.error(responseText, it) }
                            }
                        } catch (t: Throwable) {
                            Result.failure(t)
                        }
                        // getOrThrow rethrows a captured exception so that the catch clauses below
                        // handle it. For example, an UnknownHostException from execute reaches the
                        // check at 143 and is thrown again there.
                        val body = parsed?.getOrThrow()
                        if (body != null && body.code == 200) {
                            Result.success(body.data)
                        } else {
                            if (body != null && body.code == 403) {
                                // Thrown inside the try, so the NoLoginException clause below
                                // catches it and performs the login path.
                                throw NoLoginException()
                            }
                            if (body != null && body.code == 511) {
                                throw CaptchaException(body.message ?: "验证码错误")
                            }
                            // A blank reply leaves body null, so this logs "null null" and returns
                            // the default message.
                            AppLog.warn("${body?.code} ${body?.message}")
                            Result.failure(NoStackTraceException(body?.message ?: "未知网络问题"))
                        }
                    } catch (e: NoLoginException) {
                        // Log in again and repeat the request with the new authorization
                        val login = AuthHelper.login(useCache.element)
                            ?: return@retry StringUtils.failure("登录失败")
                        val (baseUrl, loginToken) = login
                        // The same headers map is passed here and then reused for the re-post.
                        val loginUrl = StringUtils.buildUrl(baseUrl, "config/app?name=Menu", headers, "authorization", loginToken)
                        val fallbackParsed: Result<ResponseBody<String>>? = try {
                            val fallbackRequest = PostJsonRequest(loginUrl, headers, apiJson)
                            val fallbackResponse = HttpClient.execute(HttpClientProvider.get(), fallbackRequest)
                            val responseText = fallbackResponse.body
                            if (responseText == null || responseText.isBlank()) {
                                null
                            } else {
                                val gson = GsonProvider.get()
                                runCatching {
                                    @Suppress("UNCHECKED_CAST")
                                    gson.fromJson<Any?>(
                                        responseText,
                                        object : TypeToken<ResponseBody<String>>() {}.type
                                    ) as ResponseBody<String>
                                }.onFailure { AppLog.error(responseText, it) }
                            }
                        } catch (t: Throwable) {
                            Result.failure(t)
                        }
                        val fallbackBody = fallbackParsed?.getOrThrow()
                        if (fallbackBody != null && fallbackBody.code == 200) {
                            Result.success(fallbackBody.data)
                        } else {
                            if (fallbackBody != null && fallbackBody.code == 403) {
                                // An exception thrown from a catch clause is not caught by its
                                // sibling clauses, so a second 403 leaves the attempt instead of
                                // being logged and wrapped.
                                throw NoLoginException()
                            }
                            if (fallbackBody != null && fallbackBody.code == 511) {
                                throw CaptchaException(fallbackBody.message ?: "验证码错误")
                            }
                            AppLog.warn("${fallbackBody?.code} ${fallbackBody?.message}")
                            Result.failure(NoStackTraceException(fallbackBody?.message ?: "未知网络问题"))
                        }
                    } catch (e: Exception) {
                        // These four types propagate without being logged here. Every other
                        // exception is logged and returned as a failure Result.
                        if (e is CertPathValidatorException ||
                            e is UnknownHostException ||
                            e is SSLHandshakeException ||
                            e is StreamResetException
                        ) {
                            throw e
                        }
                        AppLog.error(null, e)
                        Result.failure(e)
                    }
                })
            // A failed final Result throws out of the async job, so the await below rethrows it
            // and no toast appears. A null result still counts as success. Because the job
            // otherwise yields true, uploadSuccess can only be true when await returns normally.
            uploadResponse?.getOrThrow()
            true
        }
        val uploadSuccess = uploadMenusTask.await()
        if (uploadSuccess) {
            ToastUtils.show(fragment, R.string.upload_success)
        }
    }
}
