package com.leo.xposed.xradiant.hook.utils

/** Other names of [AuthHelper] used by the captcha request. */
object ApiHosts {
    suspend fun getBaseUrl(useCache: Boolean): String = AuthHelper.getBaseUrl(useCache)
    suspend fun getBaseUrlWithToken(useCache: Boolean): Pair<String, String>? = AuthHelper.login(useCache)
}
