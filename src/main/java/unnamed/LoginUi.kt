package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.widget.EditText
import com.leo.xposed.xradiant.data.dto.LoggedInUser
import com.leo.xposed.xradiant.ui.login.LoginViewModel

/** Runs [action] with the new text after each change of the field. */
fun EditText.afterTextChanged(action: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action(s.toString())
    })
}

/**
 * Work handed to the main thread: 12 delivers LoginViewModel's login result, 13 its error as a
 * failed result.
 */
class UiTask(private val case: Int, private val owner: Any, private val value: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (case) {
            12 -> (owner as LoginViewModel).mutableResult.value = value as Result<LoggedInUser?>
            13 -> (owner as LoginViewModel).mutableResult.value = Result.failure(value as Throwable)
        }
    }
}

/** The image of a captcha reply ("image": the picture's bytes in Base64), or null. */
fun captchaBitmap(data: Map<String, *>?): Bitmap? {
    val image = data?.get("image") as? String ?: return null
    val bytes = runCatching { Base64.decode(image, Base64.DEFAULT) }.getOrNull() ?: return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
