package unnamed

import android.content.Context
import android.content.DialogInterface
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import com.leo.xposed.xradiant.util.openUrl

// The update check's call forms (help/UpdateCheck.kt and its callbacks).

/** The latest version the backend offers (config/app?name=UpdateInfo); size in bytes. */
data class UpdateInfo(
    val versionName: String? = null,
    val size: Long = 0,
    val description: String? = null,
    val newVersionInfoUrl: String? = null,
    val changeLogUrl: String? = null,
)

/** OK on the new-version dialog: opens the new version's page. */
@Suppress("UNUSED_PARAMETER")
class UpdateConfirmListener(
    dialog: WaitDialog?,
    private val context: Context,
    private val newVersionInfoUrl: String?,
    changeLogUrl: String?,
    size: Long,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, which: Int) {
        try {
            context.openUrl(newVersionInfoUrl.orEmpty())
        } catch (e: Exception) {
            AppLog.error("打开新版本页面失败", e)
        }
    }
}
