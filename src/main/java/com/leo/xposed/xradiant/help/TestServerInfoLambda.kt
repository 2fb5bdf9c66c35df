package com.leo.xposed.xradiant.help

import com.leo.xposed.xradiant.data.entities.ServerUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.Request
import unnamed.AppDatabase
import unnamed.LatencyOrder
import unnamed.StringUtils

internal class TestServerInfoLambda(
    private val checker: ServerLatencyChecker,
) {

    suspend operator fun invoke(scope: CoroutineScope): List<Pair<String, Long>> {
        // Starts one async probe per URL in the caller's scope, so all probes run at once.
        val deferredResults = checker.urls.map { url ->
            scope.async {
                // Any failure here becomes -1 for that URL instead of failing the whole batch.
                runCatching {
                    // Latency of a HEAD request to the ping endpoint, -1 if the response is not successful
                    withContext(Dispatchers.IO) {
                        val target = StringUtils.joinPath(url, "common/ping")
                        val req = Request.Builder()
                            .url(target)
                            .method("HEAD", null)
                            .build()
                        // Measured in milliseconds, from sending the request until the response
                        // headers arrive.
                        val start = System.currentTimeMillis()
                        checker.client.newCall(req).execute().use { res ->
                            url to if (res.isSuccessful) System.currentTimeMillis() - start else -1L
                        }
                    }
                }.getOrElse { url to -1L }
            }
        }
        val results = deferredResults.awaitAll()
        // LatencyOrder() decides the order, and index 0 is stored as the fastest server.
        val sorted = results.sortedWith(LatencyOrder())
        val dao = AppDatabase.getInstance().serverUrlDao
        // The first entry after sorting is marked as the fastest server
        val urls = sorted.mapIndexed { i, (url, latency) ->
            ServerUrl(url, latency = latency, isFastest = i == 0)
        }.toTypedArray()
        // Saves every probed URL, including failed ones stored with latency -1.
        dao.insert(*urls)
        return sorted
    }
}
