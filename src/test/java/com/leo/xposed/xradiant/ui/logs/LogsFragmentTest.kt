/*
 * Drives LogsFragment inside a small host activity under Robolectric. Log entries are written
 * through AppLog before the fragment opens. The tests then use tabs and toolbar menu actions, and
 * check the editor text, toasts, the log files on disk and which navigation change the fragment
 * asked the host for. Each test calls open() first, which builds a new host, and fragment and
 * shown always read from the latest host. Log files load asynchronously, so the checks wait with
 * waitFor before reading the editor.
 */
package com.leo.xposed.xradiant.ui.logs

import com.leo.xposed.xradiant.waitFor
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.interfaces.INavContainer
import io.github.rosemoe.sora.langs.textmate.TextMateColorScheme
import io.github.rosemoe.sora.langs.textmate.registry.ThemeRegistry
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppLog
import unnamed.AppPreferences

/** A stand-in for the main activity: it hosts the Logs tab and records what the tab asks of its navigation. */
class LogsHostActivity : AppCompatActivity(), INavContainer {
    /**
     * Holds the last navigation request. It stays empty until the fragment asks, then becomes
     * "expanded" or "collapsed"; the other INavContainer calls leave it unchanged.
     */
    var nav = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, so the views the fragment inflates resolve the
        // app's theme attributes.
        setTheme(R.style.Theme_XRadiant)
        super.onCreate(savedInstanceState)
        // The container id is android.R.id.content plus one, so it cannot equal the window's own
        // content id; the fragment is added to this id below.
        setContentView(FrameLayout(this).apply { id = android.R.id.content + 1 })
        // commitNow attaches the fragment at once, so it is already in
        // supportFragmentManager.fragments when setup() returns.
        supportFragmentManager.beginTransaction().add(android.R.id.content + 1, LogsFragment()).commitNow()
    }

    override fun showNavigation() {}
    override fun hideNavigation() {}
    override fun expandNav() { nav = "expanded" }
    override fun collapseNav() { nav = "collapsed" }
    override fun showBottomNavigationView() {}
}

@RunWith(RobolectricTestRunner::class)
class LogsFragmentTest {
    private lateinit var host: LogsHostActivity
    /**
     * Re-read on every access, so it follows host after each open().
     */
    private val fragment get() = host.supportFragmentManager.fragments[0] as LogsFragment
    private val shown get() = fragment.binding.editor.text.toString()

    private fun open(): LogsFragment {
        host = Robolectric.buildActivity(LogsHostActivity::class.java).setup().get()
        return fragment
    }

    /**
     * Invokes a toolbar menu item through the menu's identifier action, as a tap on that item
     * would.
     */
    private fun click(id: Int) = fragment.binding.toolbar.menu.performIdentifierAction(id, 0)

    @Test
    fun eachTabShowsTheLogFileOfItsType_onlyTheChosenTypesAreWritten() {
        // Only runtime and record are chosen here, so the error entry below must reach no file.
        // commit() stores the set at once, before AppLog is used.
        AppPreferences.prefs.edit().putStringSet("logType", setOf("runtime", "record")).commit()
        AppLog.info("started")
        AppLog.record("collected 5")
        AppLog.error("broken", null)
        open()
        waitFor { shown.contains("started") }
        assertFalse(shown.contains("collected"))
        // the editor is coloured by the textmate theme of the day mode
        assertTrue(fragment.binding.editor.colorScheme is TextMateColorScheme)
        assertEquals("quietlight", ThemeRegistry.getInstance().currentThemeModel.name)

        // Tab 1 shows the record log and tab 0 the runtime log, as the assertions on each tab
        // show.
        fragment.binding.tabLayout.getTabAt(1)!!.select()
        waitFor { shown.contains("collected 5") }
        assertFalse(shown.contains("started"))

        // error is not a chosen type: its file was never written, the tab shows nothing and says why
        fragment.binding.tabLayout.getTabAt(2)!!.select()
        waitFor { shown.isEmpty() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("打开文件异常"))
    }

    @Test
    fun wordWrapTogglesAndIsRemembered() {
        open()
        assertTrue(fragment.binding.editor.isWordwrap)
        // Turning wrap off also makes the fragment ask the host to expand navigation.
        click(R.id.menu_word_wrap)
        assertFalse(fragment.binding.editor.isWordwrap)
        assertEquals("expanded", host.nav)

        // A second open builds a new host and fragment, so the unwrapped editor and unchecked item
        // here must come from persisted state, not from the old instance.
        open()
        assertFalse(fragment.binding.editor.isWordwrap)
        assertFalse(fragment.binding.toolbar.menu.findItem(R.id.menu_word_wrap).isChecked)
    }

    @Test
    fun scrollDownGoesToTheLastLine_toolbarTapBackToTheTop() {
        AppLog.info("one\ntwo\nthree")
        open()
        waitFor { shown.contains("three") }
        click(R.id.menu_scroll_down)
        // The cursor must sit on the last line, index lineCount - 1, whatever AppLog writes around
        // each entry.
        assertEquals(fragment.binding.editor.text.lineCount - 1, fragment.binding.editor.cursor.leftLine)
        assertEquals("collapsed", host.nav)

        fragment.binding.toolbar.performClick()
        assertEquals(0, fragment.binding.editor.cursor.leftLine)
        assertEquals("expanded", host.nav)
    }

    @Test
    fun clearEmptiesTheFile_aMissingFileCannotBeCleared() {
        AppLog.info("old entry")
        open()
        waitFor { shown.contains("old entry") }
        click(R.id.menu_clear)
        assertEquals(host.getString(R.string.logs_cleared), ShadowToast.getTextOfLatestToast())
        // The file still exists but has zero bytes; this is what tells clearing apart from
        // deleting.
        assertEquals(0L, AppLog.getLogFile("runtime").length())
        waitFor { shown.isEmpty() }

        // With the file deleted, clear shows the second failure string instead of the success
        // toast.
        AppLog.getLogFile("runtime").delete()
        click(R.id.menu_clear)
        assertEquals(host.getString(R.string.logs_clear_failed_2), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveSharesACopyOfTheLog_aMissingFileIsReported() {
        AppLog.info("to share")
        open()
        click(R.id.menu_save)
        // Save starts the chooser asynchronously after it copies the log, so the test waits for
        // the started activity.
        waitFor { shadowOf(host).peekNextStartedActivity() != null }
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.leo.xposed.xradiant.fileprovider", uri.authority)
        // The last path segment of the stream URI is the name of the copy inside cacheDir.
        val copy = File(host.cacheDir, uri.lastPathSegment!!)
        assertTrue(copy.name.startsWith("shared_log_"))
        assertEquals(AppLog.getLogFile("runtime").readText(), copy.readText())

        // Tab 3's log file does not exist here, so save shows a toast instead of starting a
        // chooser.
        fragment.binding.tabLayout.getTabAt(3)!!.select()
        click(R.id.menu_save)
        waitFor { ShadowToast.showedToast("日志文件不存在") }
    }
}
