package com.leo.xposed.xradiant.help

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import unnamed.HttpClientProvider

/**
 * Measures the latency of each server's ping (TestServerInfoLambda), stores the results and finds
 * the fastest (FindFastestServerInfoLambda). Results are (url, milliseconds or -1), fastest first.
 */
class ServerLatencyChecker(val urls: List<String>) {
    val client: OkHttpClient = HttpClientProvider.get().newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    suspend fun testServerInfo(): List<Pair<String, Long>> = coroutineScope { TestServerInfoLambda(this@ServerLatencyChecker)(this) }

    suspend fun findFastestServerInfo(): Pair<String, Long>? =
        coroutineScope { FindFastestServerInfoLambda(this@ServerLatencyChecker)(this) }
}
