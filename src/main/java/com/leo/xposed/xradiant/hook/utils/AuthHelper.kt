package com.leo.xposed.xradiant.hook.utils

import com.leo.xposed.xradiant.data.dto.LoginInfoDto
import com.leo.xposed.xradiant.data.entities.RuntimeInfo
import com.leo.xposed.xradiant.help.ServerLatencyChecker
import com.leo.xposed.xradiant.ui.login.data.LoginDataSource
import unnamed.AppDatabase
import unnamed.ServerDefaults

/**
 * The base URL and the automatic login of the request code. The flag is true on a first attempt
 * (the stored server) and false on a retry (the fastest server, measured again).
 */
object AuthHelper {
    /** The base URL, ending in "/". */
    suspend fun getBaseUrl(useCache: Boolean): String {
        val defaults = ServerDefaults.defaultServers.value
        if (!useCache) {
            val fastest = ServerLatencyChecker(defaults).findFastestServerInfo()
            if (fastest != null && fastest.second >= 0) return fastest.first
        }
        return AppDatabase.getInstance().serverUrlDao.get()?.server ?: defaults.first()
    }

    /**
     * Logs the stored user in again (no captcha), saves the new token and returns (baseUrl, token);
     * null without a stored user or when the login fails.
     */
    suspend fun login(useCache: Boolean): Pair<String, String>? {
        val user = AppDatabase.getInstance().userDao.getUser() ?: return null
        val baseUrl = getBaseUrl(useCache)
        val loggedIn = LoginDataSource().login(LoginInfoDto(user.userId, user.password, null, null), baseUrl)
            .getOrNull() ?: return null
        RuntimeInfo.saveToken(loggedIn.token, loggedIn.urIds)
        return baseUrl to loggedIn.token
    }

    suspend fun getTokenPrefix(useCache: Boolean): String = getBaseUrl(useCache)
    suspend fun getAuthPrefix(useCache: Boolean): String = getBaseUrl(useCache)
    suspend fun baseUrl(useCache: Boolean): String = getBaseUrl(useCache)
    suspend fun refreshToken(useCache: Boolean): String = getBaseUrl(useCache)

    suspend fun loginAndGetPair(useCache: Boolean): Pair<String, String>? = login(useCache)
    suspend fun getAuthPair(useCache: Boolean): Pair<String, String>? = login(useCache)
    suspend fun getRelayAuth(useCache: Boolean): Pair<String, String>? = login(useCache)
}
