package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.AppBarLayout
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.libs.permission.PermissionActivity
import com.leo.xposed.xradiant.ui.base.adapter.ItemViewHolder
import com.leo.xposed.xradiant.ui.base.adapter.RecyclerAdapter
import com.leo.xposed.xradiant.ui.widget.number.NumberPickerDialog
import rikka.shizuku.Shizuku

// ----- activities -----

/** Work a themed activity does before its creation. */
interface ThemeCallbacks {
    fun onPreCreate()
}

/** Work an activity does after its creation. */
interface ActivityCallbacks {
    fun onPostCreate()
}

/**
 * The toolbar's menu clicks of a screen that is a MenuProvider go to its onMenuItemSelected; as
 * PermissionActivity's activity-result callback, the return from a settings page.
 */
@Suppress("UNUSED_PARAMETER")
class EditTextBinder(private val provider: MenuProvider?, case: Int, private val onResult: () -> Unit = {}) :
    Toolbar.OnMenuItemClickListener, ActivityResultCallback<ActivityResult> {
    constructor(activity: PermissionActivity, case: Int) : this(null, case, { activity.settingsClosed() })
    override fun onMenuItemClick(item: MenuItem): Boolean = provider!!.onMenuItemSelected(item)
    override fun onActivityResult(result: ActivityResult) = onResult()
}

// ----- lists -----

/** A long press on a row of a RecyclerAdapter: the row's binding and its item. */
fun interface LongClickListener {
    fun onLongClick(binding: ViewBinding, item: Any?): Boolean
}

/** Hands a long press on a row to the adapter's longClickListener. */
@Suppress("UNUSED_PARAMETER")
class LongClickHandler(
    case: Int,
    private val adapter: RecyclerAdapter<*, *>,
    private val holder: ItemViewHolder,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val listener = adapter.longClickListener ?: return false
        val item = adapter.items.getOrNull(holder.layoutPosition - adapter.getHeaderCount())
        return listener.onLongClick(holder.binding, item)
    }
}

// ----- preference screens -----

/** A tap on the toolbar scrolls the list back to the top and expands the app bar. */
@Suppress("UNUSED_PARAMETER")
class ToolbarClickListener(
    private val appBar: AppBarLayout,
    private val recyclerView: RecyclerView,
    case: Int,
    fragment: Fragment,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        recyclerView.smoothScrollToPosition(0)
        appBar.setExpanded(true, true)
    }
}

/** The about screen's app icon: each tap adds one to [taps]. */
@Suppress("UNUSED_PARAMETER", "FunctionName")
fun ToolbarClickListener(
    taps: kotlin.jvm.internal.Ref.IntRef,
    binding: com.leo.xposed.xradiant.databinding.ActivityAboutBinding,
    case: Int,
    activity: android.app.Activity,
) = View.OnClickListener { taps.element++ }

/** Scrolls the screen to the preference of an action. */
class ScrollToRunnable(private val actionId: Long, private val fragment: PreferenceFragmentCompat) : Runnable {
    override fun run() = fragment.scrollToPreference(actionId.toString())
}

/**
 * The click of an action of type 9: a number picker for its value, which is saved as the user's
 * value of the action (whole numbers without a decimal part).
 */
class ActionClickListener(
    private val action: Action,
    private val context: Context,
    private val preference: Preference,
    private val userAction: UserAction,
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(p: Preference): Boolean {
        NumberPickerDialog(context)
            .setTitle(action.title ?: preference.title?.toString().orEmpty())
            .setValue(userAction.value?.toFloatOrNull() ?: 0f)
            .show { value ->
                userAction.value = if (value % 1 == 0f) value.toInt().toString() else value.toString()
                userAction.lastTime = System.currentTimeMillis()
                userAction.save()
            }
        return true
    }
}

// ----- Shizuku (the privileged shell service; when it is absent its API reports it not running) -----

object ShizukuStatus {
    val binderReceived: Boolean get() = Shizuku.pingBinder()

    val permissionGranted: Boolean
        get() = binderReceived && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
}

/** Asks Shizuku for its permission. */
class ShizukuRemoteService {
    fun requestPermission() = Shizuku.requestPermission(REQUEST_CODE)

    private companion object {
        const val REQUEST_CODE = 1
    }
}

object ShizukuServiceHolder {
    fun getService(): Any = ShizukuRemoteService()
}
