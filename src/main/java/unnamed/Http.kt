package unnamed

import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.help.http.addHeaders
import com.leo.xposed.xradiant.help.http.get
import com.leo.xposed.xradiant.help.http.postJson
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ----- the one okhttp client -----

object HttpClientProvider {
    private val instance: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun get(): OkHttpClient = instance
}

/** A reply's body text, read whatever the HTTP status. */
class HttpResponse(val body: String?) {
    val bodyOrNull: String? get() = body?.takeIf { it.isNotBlank() }
}

// ----- requests -----

private val JSON = "application/json; charset=utf-8".toMediaType()

/** [url] with the [query] pairs added to its query string. */
internal fun withQuery(url: String, query: Map<String, Any?>): String {
    if (query.isEmpty()) return url
    val builder = url.toHttpUrl().newBuilder()
    query.forEach { (key, value) -> builder.addQueryParameter(key, value?.toString()) }
    return builder.build().toString()
}

/** GET [url] with the [query] pairs and [headers]. */
fun GetHttpRequest(url: String, query: Map<String, Any?>, headers: Map<String, String>): Request =
    Request.Builder().get(url, query, headers).build()

/** POST [json] to [url] with [headers]. */
fun PostJsonRequest(url: String, headers: Map<String, String>, json: String?): Request =
    Request.Builder().url(url).addHeaders(headers).postJson(json).build()

internal fun jsonBody(json: String?) = json.orEmpty().toRequestBody(JSON)

// ----- retry -----

/**
 * The retry callback of the request code: before every new attempt it sets the "first try" flag
 * to false, so the next attempt picks its server again.
 */
class RetryConfig(private val flag: Ref.BooleanRef) {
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

/** Measured servers by latency, fastest first; unreachable ones (-1) last. */
class LatencyOrder : Comparator<Pair<String, Long>> {
    override fun compare(a: Pair<String, Long>, b: Pair<String, Long>): Int =
        compareValues(a.second.takeIf { it >= 0 } ?: Long.MAX_VALUE, b.second.takeIf { it >= 0 } ?: Long.MAX_VALUE)
}
