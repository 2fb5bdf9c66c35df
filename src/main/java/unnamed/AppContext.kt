package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * The application context, for code that has no Context of its own (toasts, logs, preferences,
 * the database). The Application class sets it first thing in onCreate: `AppContext.init(this)`.
 */
@SuppressLint("StaticFieldLeak")
object AppContext {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun get(): Context = context
}

object CloseUtil {
    var permissionCallback: PermissionRequest? = null

    /**
     * Runs [action] when the keyboard's done (or enter) key is pressed in [view].
     */
    fun setOnDoneListener(view: TextView, action: () -> Unit) {
        view.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                action()
                true
            } else {
                false
            }
        }
    }
}

/**
 * The installed package's info (versionName, versionCode).
 */
object AppInfo {
    fun get(): PackageInfo {
        val context = AppContext.get()
        return context.packageManager.getPackageInfo(context.packageName, 0)
    }
}
