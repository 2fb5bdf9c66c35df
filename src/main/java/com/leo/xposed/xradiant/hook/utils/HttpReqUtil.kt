package com.leo.xposed.xradiant.hook.utils

/** Other names of [AuthHelper] used by the task and register screens. */
object HttpReqUtil {
    suspend fun getServer(useCache: Boolean): String = AuthHelper.getBaseUrl(useCache)
    suspend fun getBaseUrl(useCache: Boolean): String = AuthHelper.getBaseUrl(useCache)
    suspend fun login(useCache: Boolean): Pair<String, String>? = AuthHelper.login(useCache)
}
