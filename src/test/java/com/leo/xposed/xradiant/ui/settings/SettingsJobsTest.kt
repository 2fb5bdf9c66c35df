package com.leo.xposed.xradiant.ui.settings

import com.leo.xposed.xradiant.waitFor
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import backend.BackendServer
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.entities.RuntimeInfo
import com.leo.xposed.xradiant.data.entities.TaskRecord
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import com.leo.xposed.xradiant.ui.MainActivity
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.AppDatabase
import unnamed.AppPreferences
import unnamed.ServerDefaults

/** The Settings tab's jobs, reached from the app's start as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val db get() = AppDatabase.getInstance()
    private val backends = mutableListOf<BackendServer>()

    @After
    fun tearDown() = backends.forEach { it.stop() }

    private fun settingsList(): PreferenceFragmentCompat {
        TaskRecord(name = "用户登录Login").save()
        RuntimeInfo.saveToken("token-1", null)
        AppPreferences.prefs.edit().putInt("defaultPage", 2).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lateinit var page: Fragment
        waitFor {
            page = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) ?: return@waitFor false
            page is SettingsFragment && page.childFragmentManager.fragments.isNotEmpty()
        }
        return page.childFragmentManager.fragments.single() as PreferenceFragmentCompat
    }

    @Test
    fun serverChoice_pickedRowIsStoredAndBecomesTheBaseUrl() = runBlocking {
        val (a, b) = List(2) { BackendServer.start().also(backends::add) }
        ServerDefaults.defaultServers = lazyOf(listOf(a.url(), b.url()))
        db.serverUrlDao.enable(a.url())
        val list = settingsList()

        list.findPreference<Preference>("fastestServer")!!.performClick()
        lateinit var dialog: ListDialog
        waitFor { list.childFragmentManager.fragments.filterIsInstance<ListDialog>().firstOrNull()?.also { dialog = it }?.view != null }
        waitFor { dialog.list.size == 2 && dialog.list.all { it.name!!.endsWith("ms") } }
        val view = dialog.requireView() as ListDialog.ListDialogView
        val row = dialog.list.indexOfFirst { it.id == b.url() }
        waitFor { view.contentView.recyclerView.findViewHolderForAdapterPosition(row) != null }
        view.contentView.recyclerView.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        view.contentView.buttonView.okButton.performClick()
        waitFor { db.serverUrlDao.get()?.server == b.url() }

        assertEquals(b.url(), AuthHelper.getBaseUrl(true))
    }
}
