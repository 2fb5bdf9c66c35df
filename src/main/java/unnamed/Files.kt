package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset

object FileHelper {
    /** Reads the whole stream as text and closes it. */
    fun readText(input: InputStream, charset: String): String =
        input.use { it.readBytes().toString(Charset.forName(charset)) }

    /** Empties the file (it stays in place). */
    fun clear(file: File) = file.writeText("")
}

object PathUtils {
    /**
     * A file path with the content of [uri]: the path itself for a file URI; for a content URI (a
     * picked document) a copy of the content in the app's cache dir. Null when it cannot be read.
     */
    fun getPath(context: Context, uri: Uri): String? = when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> uri.path
        ContentResolver.SCHEME_CONTENT -> runCatching {
            val copy = File(context.cacheDir, "import_" + (uri.lastPathSegment ?: "file").substringAfterLast('/'))
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> copy.outputStream().use { source.copyTo(it) } }
            copy.absolutePath
        }.getOrNull()
        else -> null
    }
}
