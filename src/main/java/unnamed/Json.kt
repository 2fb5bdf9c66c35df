package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import androidx.core.text.HtmlCompat
import androidx.viewbinding.ViewBinding
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.leo.xposed.xradiant.exception.NoStackTraceException
import java.lang.reflect.ParameterizedType
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

// ----- Gson -----

/** java.time.Instant on the wire: epoch milliseconds. */
private class InstantAdapter : TypeAdapter<Instant>() {
    override fun write(out: JsonWriter, value: Instant?) {
        if (value == null) out.nullValue() else out.value(value.toEpochMilli())
    }

    override fun read(reader: JsonReader): Instant? = when (reader.peek()) {
        JsonToken.NULL -> reader.nextNull().let { null }
        JsonToken.NUMBER -> Instant.ofEpochMilli(reader.nextLong())
        else -> reader.nextString().let { s -> s.toLongOrNull()?.let { Instant.ofEpochMilli(it) } ?: Instant.parse(s) }
    }
}

/** The one Gson of the app, for requests, replies and stored JSON. */
object GsonProvider {
    private val instance: Gson = GsonBuilder().registerTypeAdapter(Instant::class.java, InstantAdapter()).create()

    fun get(): Gson = instance
}

object JsonUtil {
    /** The value of [key] as text, null when the object or the value is missing. */
    fun optString(json: JSONObject?, key: String): String? =
        if (json == null || json.isNull(key)) null else json.opt(key)?.toString()

    fun copyText(context: Context, text: String) {
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    /** The user's settings (every stored user action) as the JSON of a cloud backup. */
    fun buildBackupJson(): String = GsonProvider.get().toJson(AppDatabase.getInstance().userActionDao.getAll())

    /** Inflates the view binding class that [owner]'s class names as a type argument of its base. */
    @Suppress("UNCHECKED_CAST")
    fun <VB : ViewBinding> inflate(owner: Any, inflater: LayoutInflater): VB {
        var c: Class<*>? = owner.javaClass
        while (c != null) {
            (c.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.forEach { t ->
                if (t is Class<*> && ViewBinding::class.java.isAssignableFrom(t)) {
                    return t.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as VB
                }
            }
            c = c.superclass
        }
        throw IllegalStateException("no view binding type argument on ${owner.javaClass.name}")
    }
}

/** The value at a dotted path ("a.b.c") through nested objects, null when a step is missing. */
fun JSONObject.optByPath(path: String): Any? {
    var cur: Any? = this
    for (part in path.split(".")) {
        cur = (cur as? JSONObject)?.opt(part) ?: return null
    }
    return if (cur == JSONObject.NULL) null else cur
}

// ----- values and text -----

object ValueConverter {
    private val listSeparators = Regex("[,，]")

    fun fromHtml(html: String?): Spanned = HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

    /** Display text from a stored value that may hold HTML. */
    fun normalize(text: String?): Spanned? = text?.let { fromHtml(it) }

    /** Items of a comma list (, or ，), trimmed; with [dropEmpty] false empty items keep their place. */
    fun toList(value: String?, dropEmpty: Boolean): List<String> = splitBy(value, listSeparators, dropEmpty)

    /** Items separated by line breaks or commas. */
    fun splitLines(value: String?, dropEmpty: Boolean): List<String> = splitBy(value, Regex("[\\r\\n,，]+"), dropEmpty)

    /** Words of a text: split at white space, commas and semicolons. */
    fun split(text: String): List<String> = text.split(Regex("[\\s,，;；]+"))

    fun toBoolean(value: String?): Boolean = value.equals("true", true) || value == "1"

    fun toStringArray(value: String?): Array<String> = toList(value, true).toTypedArray()

    private fun splitBy(value: String?, regex: Regex, dropEmpty: Boolean): List<String> {
        if (value.isNullOrEmpty()) return emptyList()
        val items = value.split(regex).map { it.trim() }
        return if (dropEmpty) items.filter { it.isNotEmpty() } else items
    }
}

object StringUtils {
    fun <T> failure(message: String): Result<T> = Result.failure(NoStackTraceException(message))

    /** base + path, with the header [key] set to [value] for the request to that address. */
    fun buildUrl(base: String, path: String, headers: MutableMap<String, String>, key: String, value: String?): String {
        headers[key] = value.orEmpty()
        return base + path
    }

    fun join(vararg parts: CharSequence?): String = parts.joinToString("") { it ?: "" }

    /** base and path joined by exactly one "/". */
    fun joinPath(base: String, path: String): String = base.trimEnd('/') + "/" + path.trimStart('/')
}

object FormatUtils {
    /** Appends a readable byte size (e.g. "1.5 MB") and [suffix]. */
    fun appendSize(builder: StringBuilder, size: Number?, suffix: String): String {
        var value = size?.toDouble() ?: 0.0
        val units = listOf("B", "KB", "MB", "GB")
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        val text = if (unit == 0) "${value.toLong()} B" else "%.1f %s".format(value, units[unit])
        return builder.append(text).append(suffix).toString()
    }
}

// ----- time -----

private const val DEFAULT_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"

private fun formatInstant(instant: Instant, pattern: String): String =
    DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(instant)

object DateFormatter {
    fun format(time: Instant): String = formatInstant(time, DEFAULT_TIME_PATTERN)
    fun format(time: Long): String = formatInstant(Instant.ofEpochMilli(time), DEFAULT_TIME_PATTERN)
}

object TimeUtils {
    fun format(time: Long, pattern: String): String = formatInstant(Instant.ofEpochMilli(time), pattern)
}

/** The zone the server's days are counted in (UTC+8). */
object TimeZones {
    val zone: ZoneId = ZoneId.of("+08:00")
}

fun Instant.formatTime(pattern: String = DEFAULT_TIME_PATTERN): String = formatInstant(this, pattern)

/** "yyyy-MM-dd" (start of that day) or "yyyy-MM-dd HH:mm:ss"; null when it is neither. */
fun parseDateTime(text: String?): LocalDateTime? {
    if (text == null) return null
    return runCatching { LocalDateTime.parse(text, DateTimeFormatter.ofPattern(DEFAULT_TIME_PATTERN)) }.getOrNull()
        ?: runCatching { LocalDate.parse(text).atStartOfDay() }.getOrNull()
}

fun Long.toCalendar(): Calendar = Calendar.getInstance().also { it.timeInMillis = this }

fun Calendar.isSameDay(other: Calendar): Boolean =
    get(Calendar.ERA) == other.get(Calendar.ERA) &&
        get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
        get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)

// ----- expressions -----

/**
 * Values for task conditions: a quoted text gives the text, a dotted path whose first part is an
 * env key ("result.data.code", "list.0") gives the value found through maps, JSON and lists, and
 * any other text is taken as a literal; "null" gives null.
 */
object ExpressionEvaluator {
    fun evaluate(expression: String, env: Map<String, Any?>): Any? {
        val e = expression.trim()
        if (e == "null") return null
        if (e.length >= 2 && (e.first() == '"' || e.first() == '\'') && e.last() == e.first()) {
            return e.substring(1, e.length - 1)
        }
        val parts = e.split(".")
        if (parts.size > 1 && env.containsKey(parts[0])) {
            var cur: Any? = env[parts[0]]
            for (part in parts.drop(1)) {
                cur = when (cur) {
                    is Map<*, *> -> cur[part]
                    is JSONObject -> cur.opt(part)
                    is JSONArray -> part.toIntOrNull()?.let { cur.opt(it) }
                    is List<*> -> part.toIntOrNull()?.let { cur.getOrNull(it) }
                    else -> null
                } ?: return null
            }
            return if (cur == JSONObject.NULL) null else cur
        }
        return e
    }
}
