package com.leo.xposed.xradiant.ui.login.data

import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.data.dto.LoggedInUser
import com.leo.xposed.xradiant.data.dto.LoginInfoDto
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.help.http.HttpClient
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import unnamed.AppLog
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import unnamed.PostJsonRequest

/** The login request: posts the form to the backend and reads the logged-in user from the reply. */
class LoginDataSource {
    /** [baseUrl] defaults to the stored server; a wrong captcha gives a CaptchaException failure. */
    suspend fun login(dto: LoginInfoDto, baseUrl: String? = null): Result<LoggedInUser?> = runCatching {
        val url = (baseUrl ?: AuthHelper.getBaseUrl(true)) + LOGIN_PATH
        val json = GsonProvider.get().toJson(dto)
        val text = HttpClient.execute(HttpClientProvider.get(), PostJsonRequest(url, emptyMap(), json)).body
        val body: ResponseBody<LoggedInUser>? = if (text.isNullOrBlank()) null
        else GsonProvider.get().fromJson(text, object : TypeToken<ResponseBody<LoggedInUser>>() {}.type)
        when (body?.code) {
            200 -> body.data
            511 -> throw CaptchaException(body.message ?: "验证码错误")
            else -> {
                AppLog.info("${body?.code} ${body?.message}")
                throw NoStackTraceException(body?.message ?: "未知网络问题")
            }
        }
    }.onFailure { if (it !is NoStackTraceException) AppLog.error(null, it) }

    companion object {
        /** The backend's login path, joined to a base URL that ends in "/". */
        const val LOGIN_PATH = "auth/login"
    }
}
