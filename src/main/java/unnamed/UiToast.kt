package unnamed

import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * Toasts from any thread: off the main thread the toast is posted to it. A fragment that is no
 * longer attached shows its toast with the application context.
 */
object ToastUtils {
    fun show(context: Context, text: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show()
        } else {
            MainThread.post { Toast.makeText(context, text, duration).show() }
        }
    }

    fun show(context: Context, @StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) =
        show(context, context.getString(resId), duration)

    fun show(fragment: Fragment, text: CharSequence?) = show(fragment.context ?: AppContext.get(), text)

    fun show(fragment: Fragment, @StringRes resId: Int) = show(fragment.context ?: AppContext.get(), resId)

    fun showLong(fragment: Fragment, @StringRes resId: Int) =
        show(fragment.context ?: AppContext.get(), resId, Toast.LENGTH_LONG)
}

fun Context.toast(text: CharSequence?) = ToastUtils.show(this, text)
