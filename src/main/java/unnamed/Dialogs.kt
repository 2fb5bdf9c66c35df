package unnamed

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.leo.xposed.xradiant.ui.base.BaseAlertDialogBuilder

/**
 * A Material alert dialog builder with the stock cancel button.
 */
class AlertDialogBuilder(context: Context) : MaterialAlertDialogBuilder(context) {
    fun addCancelButton(): AlertDialogBuilder {
        setNegativeButton(android.R.string.cancel, null)
        return this
    }
}

object DialogUtils {
    /**
     * Lets the dialog's window take the whole screen width (minus the theme's insets).
     */
    fun fitWidth(dialog: Dialog) {
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}

object ConfirmDialogs {
    /** The language tags the app offers; "SYSTEM" follows the system language. */
    val languages = arrayOf("SYSTEM", "zh-Hans", "zh-Hant", "en")

    /**
     * Shows an alert dialog that [build] sets up.
     */
    fun show(context: Context, build: AlertDialogBuilder.() -> Unit): AlertDialog =
        AlertDialogBuilder(context).apply(build).show()

    /**
     * A confirm dialog: [title], [message], and an OK button that calls [onConfirm].
     */
    fun show(
        context: Context,
        title: CharSequence?,
        message: CharSequence?,
        onConfirm: DialogInterface.OnClickListener?,
    ) {
        AlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onConfirm)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}

/**
 * Blurs what lies behind the dialog when it is shown, where the device supports window blur
 * (Android 12+ and [BaseAlertDialogBuilder.blurSupported]).
 */
@Suppress("UNUSED_PARAMETER")
class WindowBlurListener(
    private val builder: BaseAlertDialogBuilder,
    private val window: Window,
    case: Int,
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        if (!builder.blurSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        window.attributes = window.attributes.apply { blurBehindRadius = BLUR_RADIUS_DP.dp }
    }

    private companion object {
        const val BLUR_RADIUS_DP = 20
    }
}
