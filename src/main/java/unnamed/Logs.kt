package unnamed

import android.content.Intent
import android.view.View
import androidx.core.content.FileProvider
import com.google.android.material.tabs.TabLayout
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.FragmentLogsBinding
import com.leo.xposed.xradiant.interfaces.INavContainer
import com.leo.xposed.xradiant.ui.logs.LogsFragment
import io.github.rosemoe.sora.event.EventReceiver
import io.github.rosemoe.sora.event.ScrollEvent
import io.github.rosemoe.sora.event.Unsubscribe
import java.io.File

// ----- the Logs screen -----

/**
 * Work of the Logs screen that is posted to the main thread: 14 shows the text read from the log
 * file in the editor; 15 shares the copy of the log file (a File in the cache dir) through the
 * app's FileProvider.
 */
class UiRunnable(private val case: Int, private val fragment: LogsFragment, private val value: Any) : Runnable {
    override fun run() {
        when (case) {
            14 -> fragment.binding.editor.setText(value as String)
            15 -> {
                val context = fragment.requireContext()
                val uri = FileProvider.getUriForFile(context, "com.leo.xposed.xradiant.fileprovider", value as File)
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                fragment.startActivity(Intent.createChooser(send, context.getString(R.string.share_log)))
            }
        }
    }
}

/** A selected tab opens its log file. */
class LogTabSelectedListener(private val fragment: LogsFragment) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        fragment.currentFile = fragment.tabTypes[tab.position]
        fragment.fullRefresh()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}

/** When the tab row is laid out again, the tab of the open log file stays in view. */
class TabLayoutChangeListener(
    private val binding: FragmentLogsBinding,
    private val fragment: LogsFragment,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        val index = fragment.tabTypes.indexOf(fragment.currentFile)
        if (index >= 0) binding.tabLayout.setScrollPosition(index, 0f, true)
    }
}

/**
 * Scrolling the log editor down collapses the navigation of the activity, scrolling up expands it
 * (the editor does not take part in nested scrolling).
 */
@Suppress("UNUSED_PARAMETER")
class EditorEventHandler(case: Int) : EventReceiver<ScrollEvent> {
    override fun onReceive(event: ScrollEvent, unsubscribe: Unsubscribe) {
        if (event.endY > event.startY) {
            (event.editor.context as INavContainer).collapseNav()
        } else if (event.endY < event.startY) {
            (event.editor.context as INavContainer).expandNav()
        }
    }
}

/** A tap on the Logs toolbar scrolls the log back to the top. */
@Suppress("UNUSED_PARAMETER")
class ClickHandler(private val fragment: LogsFragment, case: Int) : View.OnClickListener {
    override fun onClick(v: View?) = fragment.scrollToTop()
}
