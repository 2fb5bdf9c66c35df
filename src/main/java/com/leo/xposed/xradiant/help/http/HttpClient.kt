package com.leo.xposed.xradiant.help.http

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import unnamed.HttpResponse
import unnamed.jsonBody
import unnamed.withQuery

/**
 * Runs okhttp calls off the main thread and returns the body text whatever the HTTP status; the
 * callers branch on the JSON code. Transport errors are thrown.
 */
object HttpClient {
    suspend fun execute(client: OkHttpClient, request: Request): HttpResponse = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { HttpResponse(it.body?.string()) }
    }

    /** With the app's client, on [context]. */
    suspend fun execute(context: CoroutineContext, request: Request): HttpResponse =
        withContext(context) { execute(HttpClientProvider.get(), request) }

    suspend fun execute(client: OkHttpClient, build: Request.Builder.() -> Unit): HttpResponse =
        execute(client, Request.Builder().apply(build).build())
}

fun Request.Builder.addHeaders(headers: Map<String, String>): Request.Builder =
    apply { headers.forEach { (key, value) -> addHeader(key, value) } }

/** GET [url] with the [query] pairs and [headers]. */
fun Request.Builder.get(url: String, query: Map<String, Any?>, headers: Map<String, String> = emptyMap()): Request.Builder =
    url(withQuery(url, query)).addHeaders(headers).get()

fun Request.Builder.postJson(json: String?): Request.Builder = post(jsonBody(json))

/** DELETE with the [params] as a JSON body. */
fun Request.Builder.delete(params: Map<String, Any?>): Request.Builder =
    delete(jsonBody(GsonProvider.get().toJson(params)))
