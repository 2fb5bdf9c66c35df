/*
 * Exercises the About screen as a user reaches it from the Settings list. Before each test a
 * BackendServer starts with an admin user registered and logged in. openAbout taps the about row,
 * checks that the started intent targets AboutActivity, and builds that activity from the same
 * intent. The tests cover the version label and outgoing links, donation records synced from the
 * backend and merged with local rows, and three update-check outcomes: a newer version, no newer
 * version, and an unreachable backend. tearDown stops the backend inside runCatching, because one
 * test stops it itself, and restores the default time zone that another test changes.
 */
package com.leo.xposed.xradiant.ui.settings

import com.leo.xposed.xradiant.openSettingsList
import com.leo.xposed.xradiant.registerUser
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import backend.BackendServer
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.entities.Donate
import com.leo.xposed.xradiant.data.entities.TaskRecord
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import com.leo.xposed.xradiant.utils.postJsonRetryBlock
import com.leo.xposed.xradiant.waitFor
import java.math.BigDecimal
import java.time.Instant
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.AppDatabase
import unnamed.DataInit
import unnamed.GsonProvider

/** The About screen, reached from Settings, against the backend stand-in (logged in as its admin). */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private lateinit var backend: BackendServer
    private val db get() = AppDatabase.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is built, so tearDown can undo the switch to UTC.
     */
    private val timeZone = TimeZone.getDefault()

    @Before
    fun setUp() = runBlocking {
        backend = BackendServer.start()
        registerUser(backend, "admin")
        // The non-null assertion makes setup fail at once if login returns null.
        AuthHelper.login(true)!!
        TaskRecord(name = "用户登录Login").save()
        // Makes runBlocking return Unit, so the @Before method is void, as JUnit requires.
        Unit
    }

    @After
    fun tearDown() {
        // runCatching keeps a failure to stop an already stopped backend from hiding the test's
        // own result.
        runCatching { backend.stop() }
        TimeZone.setDefault(timeZone)
    }

    /**
     * Gives each request helper call a fresh BooleanRef that holds true.
     */
    private fun flag() = Ref.BooleanRef().apply { element = true }

    /** Settings tab → about, as a user opens it; the About screen's preference list. */
    private fun openAbout(): Pair<AboutActivity, AboutPreferenceFragment> {
        val (main, settings) = openSettingsList()
        settings.findPreference<Preference>("about")!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        // The activity is built from the intent the Settings tap produced, so it gets exactly what
        // a user's tap would send.
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        return about to about.supportFragmentManager.findFragmentById(R.id.settings_container) as AboutPreferenceFragment
    }

    private fun AboutPreferenceFragment.click(key: String) = findPreference<Preference>(key)!!.performClick()

    @Test
    fun about_showsVersion_groupLinkOpens_wxSheetOpensWeChatScanner() {
        val (about, list) = openAbout()
        assertEquals("1.0", about.binding.versionName.text.toString())

        list.click("contactMe")
        // contactMe starts an activity whose data string is the group link.
        assertEquals("https://channel.example/s/group", shadowOf(about).nextStartedActivity.dataString)

        list.click("wx")
        lateinit var sheet: DonationWXDialogFragment
        // The sheet appears asynchronously. This loop stores it in sheet and waits until its view
        // exists.
        waitFor { about.supportFragmentManager.fragments.filterIsInstance<DonationWXDialogFragment>().firstOrNull()?.also { sheet = it }?.view != null }
        sheet.root.openButton.performClick()
        val scan = shadowOf(about).nextStartedActivity
        // The open button starts an explicit component in the asserted package, with the scanner
        // shortcut extra set to true.
        assertEquals("com.tencent.mm", scan.component!!.packageName)
        assertTrue(scan.getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false))
    }

    @Test
    fun donationRecords_fromTheBackend_oneRowPerDonorPerDay_amountsSummed_newestDayFirst() = runBlocking {
        // Fixing the default zone to UTC means the day shown for each epoch value does not depend
        // on the machine running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // Pulls the backend's donation records into the local database before the extra record
        // below is added.
        DataInit.sync(true)
        // A second donation of 阿青 on 2024-06-02 (the stand-in has two of 小林 on different days).
        db.donateDao.insert(Donate(4, "阿青", BigDecimal("0.5"), Instant.ofEpochMilli(1717290000000), "微信"))
        val (_, list) = openAbout()

        list.click("donationRecord")
        lateinit var dialog: ListDialog
        waitFor { list.childFragmentManager.fragments.filterIsInstance<ListDialog>().firstOrNull()?.also { dialog = it }?.view != null }
        waitFor { dialog.list.isNotEmpty() }

        // Each row joins the name, the summed amount with its unit, the day and the channel,
        // separated by spaces.
        val rows = dialog.list.map { "${it.name} ${it.description} ${it.info}" }
        // In the first row, the donor's synced record plus the 0.5 inserted above sum to 10.5. The
        // other donor's two records fall on different days, so they stay two rows, with the newest
        // day first.
        assertEquals(listOf("阿青 10.5 元 2024-06-02 微信", "小林 1.88 元 2024-06-02 微信", "小林 6.66 元 2024-06-01 支付宝"), rows)

        // Opened again, the records show again, a new one included.
        dialog.dismiss()
        // Lets the dismissal finish, so that single() below finds exactly one attached ListDialog.
        ShadowLooper.idleMainLooper()
        db.donateDao.insert(Donate(5, "小周", BigDecimal("2"), Instant.ofEpochMilli(1717400000000), "微信"))
        list.click("donationRecord")
        waitFor { list.childFragmentManager.fragments.filterIsInstance<ListDialog>().any { d -> d.list.any { it.name == "小周" } } }
        // The one dialog now lists the three earlier rows plus a row for the new donor.
        assertEquals(4, list.childFragmentManager.fragments.filterIsInstance<ListDialog>().single().list.size)
    }

    private fun checkUpdates(list: AboutPreferenceFragment): WaitDialog {
        // Clears earlier toasts, so the toast checks that follow only see output of this check.
        ShadowToast.reset()
        list.click("checkUpdates")
        // The click shows the WaitDialog at once, so the last one shown belongs to this check.
        return ShadowDialog.getShownDialogs().filterIsInstance<WaitDialog>().last()
    }

    @Test
    fun updateCheck_newerVersionShowsItsDialogAndOpensItsPage_olderSaysLatest() = runBlocking {
        val (about, list) = openAbout()
        val wait = checkUpdates(list)
        // Waits until the wait dialog has closed and another dialog has taken its place.
        waitFor { ShadowDialog.getLatestDialog() !is WaitDialog && !wait.isShowing }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The title joins the version name and the size from the backend's update info.
        assertEquals("发现新版本：1.1(5.0 MB)", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("修复已知问题，提升稳定性。", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val page = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://update.example/app-1.1.apk", page.dataString)

        // Overwrites the backend's UpdateInfo config with an older version, using the token stored
        // at login as authorization, so the next check finds nothing newer.
        val older = GsonProvider.get().toJson(mapOf("versionName" to "0.9", "size" to 1024, "description" to "旧版"))
        val headers = linkedMapOf("authorization" to db.runtimeInfoDao.getByName("token")!!.data!!)
        postJsonRetryBlock(flag(), "config/app?name=UpdateInfo", older, headers).getOrThrow()
        val secondWait = checkUpdates(list)
        waitFor { ShadowToast.getTextOfLatestToast() != null && !secondWait.isShowing }
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())
        // No new dialog follows: the latest dialog is still the closed wait dialog.
        assertTrue(ShadowDialog.getLatestDialog() === secondWait)
    }

    @Test
    fun updateCheck_backendDown_showsTheErrorToastAndClosesTheWaitDialog() {
        val (_, list) = openAbout()
        // Stopping the backend after the screen is open makes only the update request fail.
        backend.stop()
        val wait = checkUpdates(list)
        assertTrue(wait.isShowing)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The toast text is passed as the assertion message, so a failure shows it. The toast
        // starts with the check-update title and a newline, followed by the error.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("检查更新\n"))
        waitFor { !wait.isShowing }
    }
}
