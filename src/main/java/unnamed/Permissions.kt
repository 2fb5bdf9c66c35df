package unnamed

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.leo.xposed.xradiant.libs.permission.PermissionActivity

/**
 * The storage permissions to ask for on this Android version. Writing gives nothing more from
 * Android 11 (scoped storage), and reading is split into media permissions from Android 13, where
 * the app's own files need none: there the group is empty, so it counts as granted.
 */
object Permissions {
    val STORAGE: Array<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> emptyArray()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}

/**
 * A permission request of [requestType] (PermissionActivity's KEY_INPUT_REQUEST_TYPE: 1 = runtime
 * permissions, 2 to 7 = a special settings page). When every permission is already granted,
 * onGranted runs at once; otherwise PermissionActivity shows the rationale, asks, and hands the
 * results back through CloseUtil.permissionCallback. On denial the message is shown as a toast.
 */
class PermissionRequest(private val requestType: Int) {
    private val permissions = linkedSetOf<String>()
    private var message: String? = null
    private var granted: (() -> Unit)? = null

    fun addPermissions(vararg names: String) = apply { permissions.addAll(names) }

    fun rationale(@StringRes resId: Int) = apply { message = AppContext.get().getString(resId) }

    fun onGranted(callback: () -> Unit) = apply { granted = callback }

    fun request() {
        val context = AppContext.get()
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            granted?.invoke()
            return
        }
        CloseUtil.permissionCallback = this
        context.startActivity(
            Intent(context, PermissionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("KEY_INPUT_PERMISSIONS", missing.toTypedArray())
                .putExtra("KEY_INPUT_REQUEST_TYPE", requestType)
                .putExtra("KEY_RATIONALE", message)
        )
    }

    fun onResult(permissions: Array<String>, grantResults: IntArray) {
        CloseUtil.permissionCallback = null
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            granted?.invoke()
        } else {
            message?.let { ToastUtils.show(AppContext.get(), it) }
        }
    }
}

/** An onGranted action: `request.onGranted(PermissionCallback(1, action))`. */
@Suppress("UNUSED_PARAMETER")
class PermissionCallback(case: Int, private val action: () -> Unit) : () -> Unit {
    override fun invoke() = action()
}

// ----- PermissionActivity's parts -----

/** The rationale's positive button runs the request's action. */
@Suppress("UNUSED_PARAMETER")
class ChoiceClickListener(private val action: () -> Unit, case: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = action()
}

/** Hands every permission back as denied and closes the screen. */
private fun PermissionActivity.deny(permissions: Array<String>) {
    CloseUtil.permissionCallback?.onResult(permissions, IntArray(permissions.size) { PackageManager.PERMISSION_DENIED })
    finish()
}

/** The rationale's cancel button: the permissions are denied. */
@Suppress("UNUSED_PARAMETER")
class NegativeClickListener(
    case: Int,
    private val permissions: Array<String>,
    private val activity: PermissionActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = activity.deny(permissions)
}

/** The rationale dismissed (back, outside tap): the permissions are denied. */
class CancelClickListener(
    private val permissions: Array<String>,
    private val activity: PermissionActivity,
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) = activity.deny(permissions)
}

/** Asks the system for the runtime permissions; the answer comes to onRequestPermissionsResult. */
class PermissionRequester(
    private val activity: PermissionActivity,
    private val permissions: Array<String>,
    private val requestCode: Int,
) : () -> Unit {
    override fun invoke() = ActivityCompat.requestPermissions(activity, permissions, requestCode)
}

/**
 * Opens special settings page [case] through the activity's launcher: 0 the app's details, 1 all
 * files access, 2 display over other apps, 3 install unknown apps, 4 modify system settings, 5 the
 * app's notifications.
 */
class PermissionCase(private val activity: PermissionActivity, private val case: Int) : () -> Unit {
    override fun invoke() {
        val packageUri = Uri.fromParts("package", activity.packageName, null)
        val intent = when (case) {
            0 -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
            1 -> Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri)
            2 -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
            3 -> Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
            4 -> Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri)
            else -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        }
        activity.launcher.launch(intent)
    }
}

/** Back from a settings page: the permissions are checked again and handed on, and the screen closes. */
fun PermissionActivity.settingsClosed() {
    val permissions = intent.getStringArrayExtra("KEY_INPUT_PERMISSIONS") ?: emptyArray()
    val results = IntArray(permissions.size) { ContextCompat.checkSelfPermission(this, permissions[it]) }
    CloseUtil.permissionCallback?.onResult(permissions, results)
    finish()
}

/** The back handler PermissionActivity registers disabled; nothing enables it. */
@Suppress("UNUSED_PARAMETER")
class ConfirmClickHandler(case: Int) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {}
}
