/*
 * Covers the Settings rows that open About and backup/restore, cloud and local backup with
 * restore, and the theme screen's colour and language choices. Each screen is driven through its
 * real preferences. pick taps a list preference and selects a row in its dialog. choose runs the
 * change listener before storing the value. screen waits until the fragment in settings_container
 * has a view. Only the cloud test starts a backend, and tearDown stops it when present. tearDown
 * also resets the application locales, because the language test changes them for the whole
 * process.
 */
package com.leo.xposed.xradiant.ui.settings

import com.leo.xposed.xradiant.openSettingsList
import com.leo.xposed.xradiant.registerUser
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import backend.BackendServer
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppDatabase
import unnamed.AppPreferences
import unnamed.GsonProvider

/** Settings rows, backup and restore (cloud and local) and the theme screen, as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class BackupThemeTest {
    private val db get() = AppDatabase.getInstance()
    /**
     * Stays null unless a test starts a server, so tearDown stops only what was started.
     */
    private var backend: BackendServer? = null

    @After
    fun tearDown() {
        backend?.stop()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    private fun <T : Fragment> FragmentActivity.screen(): T {
        // The fragment can attach after setup() returns, so this waits until its view exists
        // before handing it back.
        waitFor { supportFragmentManager.findFragmentById(R.id.settings_container)?.view != null }
        @Suppress("UNCHECKED_CAST")
        return supportFragmentManager.findFragmentById(R.id.settings_container) as T
    }

    /** Picks [index] in the list preference's dialog, as a tap on that row does. */
    private fun PreferenceFragmentCompat.pick(key: String, index: Int) {
        findPreference<Preference>(key)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog is an AlertDialog whose list view holds the entries in the preference's
        // order.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, index, index.toLong())
    }

    /**
     * Null-safe: returns false until any toast has been shown.
     */
    private fun toastIs(text: String) = ShadowToast.getTextOfLatestToast()?.toString() == text

    @Test
    fun settingsRows_openAboutAndBackupRestore() {
        val (activity, list) = openSettingsList()

        list.findPreference<Preference>("about")!!.performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        list.findPreference<Preference>("backup_and_restore")!!.performClick()
        assertEquals(BackupRestoreActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun cloudBackup_postsTheSettings_andRestoreFetchesThemBack() = runBlocking {
        val server = BackendServer.start().also { backend = it }
        // No token is stored: the first request is refused and the stored user logs in again.
        registerUser(server, "u1")
        // This is the only user action stored locally, so the backup contains just this entry.
        UserAction(7L, "0", "backed-up value").save()
        val screen = Robolectric.buildActivity(BackupRestoreActivity::class.java).setup().get().screen<BackupRestorePreferenceFragment>()

        // Restoring before any backup exists gives the no-backup-data toast.
        screen.pick("restore", 0)
        waitFor { toastIs("没有备份数据") }

        screen.pick("backup", 0)
        waitFor { toastIs(screen.getString(R.string.backup_success)) }
        // After the backup runs, the row's stored value is empty again.
        assertTrue(screen.findPreference<ListPreference>("backup")!!.value.isNullOrEmpty())
        // Wiping local data means any restored content must come from the backend.
        db.userActionDao.deleteAll()

        screen.pick("restore", 0)
        val clipboard = screen.requireContext().getSystemService(ClipboardManager::class.java)!!
        // Restore puts the fetched JSON on the clipboard, and the closed wait dialog marks the end
        // of the request.
        waitFor { clipboard.primaryClip != null && !screen.waitDialog.isShowing }
        val restored = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // lastTime is set to 0 before comparing, so only the other three fields are checked.
        assertEquals(listOf(UserAction(7L, "0", "backed-up value", 0)),
            GsonProvider.get().fromJson(restored, Array<UserAction>::class.java).map { it.copy(lastTime = 0) })
    }

    @Test
    fun localExportAndImport_throughTheDocumentResults() {
        UserAction(3L, "0", "local value").save()
        val activity = Robolectric.buildActivity(BackupRestoreActivity::class.java).setup().get()
        val file = File(activity.cacheDir, "backup.json")
        // Builds the result intent that a document picker would return, with read and write
        // grants.
        val picked = { uri: Uri -> Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }

        // With this request code, the activity writes the backup into the picked file, as the next
        // assertion shows.
        shadowOf(activity).callOnActivityResult(22222, Activity.RESULT_OK, picked(Uri.fromFile(file)))
        assertTrue(file.readText().contains("local value"))
        db.userActionDao.deleteAll()
        // With this request code, the activity reads the same file back and restores the entry
        // into the emptied table.
        shadowOf(activity).callOnActivityResult(28888, Activity.RESULT_OK, picked(Uri.fromFile(file)))
        assertEquals("local value", db.userActionDao.findById(3L, "0")?.value)

        // A document that cannot be read is reported in a message dialog.
        shadowOf(activity).callOnActivityResult(28888, Activity.RESULT_OK, picked(Uri.fromFile(File(activity.cacheDir, "missing.json"))))
        // Importing a missing file fails, and the text of the message dialog includes the
        // exception name.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(message.contains("FileNotFoundException"))
    }

    private fun themeScreen(): Pair<ActivityController<ThemeActivity>, ThemePreferenceFragment> {
        val controller = Robolectric.buildActivity(ThemeActivity::class.java).setup()
        return controller to controller.get().screen()
    }

    /** Chooses [value] in the row [key], as its menu does: the listener first, then the stored value. */
    private fun ThemePreferenceFragment.choose(key: String, value: String) {
        val pref = findPreference<ListPreference>(key)!!
        // When the listener rejects the value, nothing is stored; this matches a real preference
        // change.
        if (pref.callChangeListener(value)) pref.value = value
    }

    @Test
    fun themeColor_isStoredUnderThemeColor_andTheScreenIsRecreatedWithIt() {
        // Stored before the screen is built, so the screen starts with system-accent following
        // turned off.
        AppPreferences.prefs.edit().putBoolean("follow_system_accent", false).commit()
        val (controller, screen) = themeScreen()
        val before = controller.get()

        screen.choose("themeColor", "MATERIAL_BLUE")
        // A choice recreates the activity, after which the controller returns a new instance.
        waitFor { controller.get() !== before }

        // The row key is themeColor, but the choice is stored under theme_color.
        assertEquals("MATERIAL_BLUE", AppPreferences.prefs.getString("theme_color", null))
        // The recreated activity's theme key begins with the chosen colour name.
        assertTrue(controller.get().computeUserThemeKey().startsWith("MATERIAL_BLUE"))
    }

    @Test
    fun language_isAppliedToTheAppsLocales_andShownAfterTheRecreation() {
        val (controller, screen) = themeScreen()
        val before = controller.get()

        screen.choose("language", "en")
        waitFor { controller.get() !== before }

        assertEquals("en", AppPreferences.prefs.getString("language", null))
        // The application locales match the stored tag, so the language changed app-wide, not only
        // in this screen.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        val recreated = controller.get().screen<ThemePreferenceFragment>()
        assertNotSame(screen, recreated)
        // The fragment built after recreation shows the language's display name as the row
        // summary.
        assertEquals("English", recreated.findPreference<ListPreference>("language")!!.summary)
    }
}
