/*
 * Checks the Settings list's fastest-server job. Two BackendServer instances are offered as the
 * default servers, and their latencies are shown in a ListDialog. The test picks the second server
 * and confirms. That choice must then be stored and returned as AuthHelper's base URL. Every
 * server started goes into backends, so tearDown stops each one.
 */
package com.leo.xposed.xradiant.ui.settings

import com.leo.xposed.xradiant.openSettingsList
import com.leo.xposed.xradiant.waitFor
import androidx.preference.Preference
import backend.BackendServer
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AppDatabase
import unnamed.ServerDefaults

/** The Settings tab's jobs, reached from the app's start as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val db get() = AppDatabase.getInstance()
    private val backends = mutableListOf<BackendServer>()

    @After
    fun tearDown() = backends.forEach { it.stop() }

    private fun settingsList() = openSettingsList().second

    @Test
    fun serverChoice_pickedRowIsStoredAndBecomesTheBaseUrl() = runBlocking {
        val (current, picked) = List(2) { BackendServer.start().also(backends::add) }
        // Replaces the default server list with the two local servers, with the current one first.
        ServerDefaults.defaultServers = lazyOf(listOf(current.url(), picked.url()))
        // Enables the first server before the screen opens, so picking the second one is a change.
        db.serverUrlDao.enable(current.url())
        val list = settingsList()

        list.findPreference<Preference>("fastestServer")!!.performClick()
        lateinit var dialog: ListDialog
        waitFor { list.childFragmentManager.fragments.filterIsInstance<ListDialog>().firstOrNull()?.also { dialog = it }?.view != null }
        // A row's name ends in ms only once its latency has been measured, so this waits for both
        // measurements.
        waitFor { dialog.list.size == 2 && dialog.list.all { it.name!!.endsWith("ms") } }
        val view = dialog.requireView() as ListDialog.ListDialogView
        val row = dialog.list.indexOfFirst { it.id == picked.url() }
        // The RecyclerView binds rows after layout, so the test waits until the picked row has a
        // view holder.
        waitFor { view.contentView.recyclerView.findViewHolderForAdapterPosition(row) != null }
        view.contentView.recyclerView.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        view.contentView.buttonView.okButton.performClick()
        waitFor { db.serverUrlDao.get()?.server == picked.url() }

        assertEquals(picked.url(), AuthHelper.getBaseUrl(true))
    }
}
