package unnamed

import com.google.gson.Gson
import com.leo.xposed.xradiant.R
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ----- the one okhttp client and its other names -----

object HttpClientProvider {
    private val instance: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun get(): OkHttpClient = instance
    fun getClient(): OkHttpClient = instance
    fun client(): OkHttpClient = instance
}

object HttpClients {
    fun defaultClient(): OkHttpClient = HttpClientProvider.get()
}

val okHttpClient: OkHttpClient get() = HttpClientProvider.get()

fun httpClient(): OkHttpClient = HttpClientProvider.get()

fun getHttpClient(): OkHttpClient = HttpClientProvider.get()

/** A reply's body text, read whatever the HTTP status. */
class HttpResponse(val body: String?) {
    val bodyOrNull: String? get() = body?.takeIf { it.isNotBlank() }
}

// ----- requests -----
// The last Int argument of the call sites (a number left by the compiler) is not used.

typealias RequestBuilder = Request.Builder

private val JSON = "application/json; charset=utf-8".toMediaType()

/** [url] with the [query] pairs added to its query string. */
internal fun withQuery(url: String, query: Map<String, Any?>): String {
    if (query.isEmpty()) return url
    val builder = url.toHttpUrl().newBuilder()
    query.forEach { (key, value) -> builder.addQueryParameter(key, value?.toString()) }
    return builder.build().toString()
}

/** GET [url] with the [query] pairs and [headers]. */
@Suppress("UNUSED_PARAMETER")
fun GetHttpRequest(url: String, query: Map<String, Any?>, headers: Map<String, String>, flags: Int = 0): Request =
    Request.Builder().url(withQuery(url, query)).headers(headers.toHeaders()).get().build()

fun GetHttpRequestWithParams(url: String, query: Map<String, Any?>, headers: Map<String, String>, flags: Int = 0): Request =
    GetHttpRequest(url, query, headers, flags)

/** POST [json] to [url] with [headers]. */
@Suppress("UNUSED_PARAMETER")
fun PostJsonRequest(url: String, headers: Map<String, String>, json: String?, flags: Int = 0): Request =
    Request.Builder().url(url).headers(headers.toHeaders()).post(jsonBody(json)).build()

fun PostJsonRetryRequest(url: String, headers: Map<String, String>, json: String?, flags: Int = 0): Request =
    PostJsonRequest(url, headers, json, flags)

fun LoginRequestBuilder(url: String, headers: Map<String, String>, json: String?, flags: Int = 0): Request =
    PostJsonRequest(url, headers, json, flags)

internal fun jsonBody(json: String?) = json.orEmpty().toRequestBody(JSON)

// ----- URL and result helpers of the request code -----

object RequestUtils {
    fun <T> failure(message: String): Result<T> = StringUtils.failure(message)

    fun urlWithHeader(base: String, path: String, headers: MutableMap<String, String>, key: String, value: String?): String =
        StringUtils.buildUrl(base, path, headers, key, value)
}

fun urlWithHeader(base: String, path: String, headers: MutableMap<String, String>, key: String, value: String?): String =
    StringUtils.buildUrl(base, path, headers, key, value)

fun buildUrl(base: String, path: String, headers: MutableMap<String, String>, key: String, value: String?): String =
    StringUtils.buildUrl(base, path, headers, key, value)

fun <T> failureOf(message: String): Result<T> = StringUtils.failure(message)

/** The Gson that writes request bodies: the app's one Gson. */
fun getRequestGson(): Gson = GsonProvider.get()

// ----- retry -----

/**
 * The retry callback of the request code: before every new attempt it sets the "first try" flag
 * to false, so the next attempt picks its server again. The Int (a number left by the compiler)
 * is not used.
 */
@Suppress("UNUSED_PARAMETER")
class RetryConfig(private val flag: Ref.BooleanRef, id: Int = 0) {
    fun onRetry() {
        flag.element = false
    }
}

// ----- servers -----

object ServerDefaults {
    /** The servers of the resource setting R.array.default_servers, each ending in "/". */
    var defaultServers: Lazy<List<String>> = lazy {
        AppContext.get().resources.getStringArray(R.array.default_servers).toList()
    }
}

/** Measured servers by latency, fastest first; unreachable ones (-1) last. The Int is not used. */
@Suppress("UNUSED_PARAMETER")
class LatencyOrder(id: Int = 0) : Comparator<Pair<String, Long>> {
    override fun compare(a: Pair<String, Long>, b: Pair<String, Long>): Int =
        compareValues(a.second.takeIf { it >= 0 } ?: Long.MAX_VALUE, b.second.takeIf { it >= 0 } ?: Long.MAX_VALUE)
}
