/*
 * POSTs the JSON text in args[1] to the path in args[0] with the stored token as the authorization
 * header, runs postJsonRetryBlock through RetryUtil.retry, and returns the response data as JSON
 * text.
 */
package com.leo.xposed.xradiant.utils

import kotlin.jvm.internal.Ref
import unnamed.AppDatabase
import unnamed.GsonProvider
import unnamed.RetryConfig

internal suspend fun postJsonCall(args: Array<Any>?): String? {
    return runCatching {
        val gson = GsonProvider.get()
        val url = args?.get(0).toString()
        val body = args?.get(1).toString()
        val token = AppDatabase.instance.runtimeInfoDao.getByName("token")?.data.orEmpty()
        val headers = linkedMapOf("authorization" to token)
        val enableCache = Ref.BooleanRef().apply { element = true }
        // Passes 1 where getCall passes 3. The shared Ref lets postJsonRetryBlock read the flag on
        // each attempt.
        val result = RetryUtil.retry(1, 500L, RetryConfig(enableCache)) {
            postJsonRetryBlock(enableCache, url, body, headers)
        }
        gson.toJson(result?.getOrNull())
    }.getOrNull()
}
