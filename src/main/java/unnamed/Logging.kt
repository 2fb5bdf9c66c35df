package unnamed

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log. Every entry goes to logcat, and to the log file of its type when the `logType`
 * setting (a set of type names; unset means all) holds that type. The types, which are also the
 * file names the Logs screen opens with getLogFile: runtime (info, log, warn), record (records of
 * the work done), error (error, e, logError), debug.
 */
object AppLog {
    const val RUNTIME = "runtime"
    const val RECORD = "record"
    const val ERROR = "error"
    const val DEBUG = "debug"
    val types = listOf(RUNTIME, RECORD, ERROR, DEBUG)

    private const val TAG = "XRadiant"
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

    /** The file of a log type, in the app's files dir under logs/. */
    fun getLogFile(name: String): File = File(File(AppContext.get().filesDir, "logs"), "$name.log")

    fun info(msg: String?) = write(RUNTIME, Log.INFO, null, msg, null)

    fun info(tag: String?, msg: String?) = write(RUNTIME, Log.INFO, tag, msg, null)

    fun warn(msg: String?) = write(RUNTIME, Log.WARN, null, msg, null)

    fun debug(msg: String?) = write(DEBUG, Log.DEBUG, null, msg, null)

    fun record(msg: String?) = write(RECORD, Log.INFO, null, msg, null)

    fun error(msg: String?, t: Throwable? = null) = write(ERROR, Log.ERROR, null, msg, t)

    private fun write(type: String, priority: Int, tag: String?, msg: String?, t: Throwable?) {
        val text = listOfNotNull(tag?.let { "[$it]" }, msg).joinToString(" ")
        Log.println(priority, TAG, if (t == null) text else text + "\n" + Log.getStackTraceString(t))
        // A log that cannot be written must not break the work that logs.
        runCatching {
            val enabled = AppPreferences.prefs.getStringSet("logType", null) ?: types
            if (type !in enabled) return
            val entry = buildString {
                append(synchronized(timeFormat) { timeFormat.format(Date()) }).append(' ').append(text).append('\n')
                if (t != null) append(Log.getStackTraceString(t)).append('\n')
            }
            synchronized(this) {
                val file = getLogFile(type)
                file.parentFile?.mkdirs()
                file.appendText(entry)
            }
        }
    }
}
