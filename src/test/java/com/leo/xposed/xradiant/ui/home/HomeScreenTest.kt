/*
 * Tests the Home tab through MainActivity, with the user logged in today. openHome saves a login
 * record and a token, then waits until HomeFragment's preference list and its statistics header
 * are bound. Some tests seed Room tables before opening and then check which menus and actions
 * show, and which values they take. Others check the sums shown in the header, the ranking dialog
 * it opens and the table viewer opened from the "data_view" preference. The upload tests start
 * their own BackendServer and read the requests it received, to learn which configs were sent and
 * in what order.
 */
package com.leo.xposed.xradiant.ui.home

import android.content.ClipboardManager
import backend.BackendServer
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import com.leo.xposed.xradiant.registerUser
import com.leo.xposed.xradiant.utils.getRetryBlock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.Menu
import com.leo.xposed.xradiant.data.entities.RuntimeInfo
import com.leo.xposed.xradiant.data.entities.Statistics
import com.leo.xposed.xradiant.data.entities.TaskRecord
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.ui.MainActivity
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import com.leo.xposed.xradiant.ui.widget.prefs.PreferenceHeaderStatistics
import com.leo.xposed.xradiant.waitFor
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.AppDatabase

/** The Home tab's list: root menus and actions, the statistics header and the table viewer. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * A getter, so each use calls AppDatabase.getInstance() afresh.
     */
    private val db get() = AppDatabase.getInstance()
    /**
     * Nullable because only the upload tests start a server. tearDown stops one only if it was
     * started.
     */
    private var backend: BackendServer? = null

    @After
    fun tearDown() {
        backend?.stop()
    }

    /** Starts the app logged in today and returns Home's list once its header is bound. */
    private fun openHome(): Pair<MainActivity, HomePreferenceFragment> {
        // The login record for today and the saved token make the app start as logged in, so Home
        // opens instead of the login flow.
        TaskRecord(name = "用户登录Login").save()
        RuntimeInfo.saveToken("token-1", null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lateinit var list: HomePreferenceFragment
        waitFor {
            val home = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? HomeFragment
            (home?.childFragmentManager?.fragments?.singleOrNull() as? HomePreferenceFragment)?.also { list = it } != null
        }
        // The statistics header is the preference with key "moduleActivateState".
        val header = list.findPreference<PreferenceHeaderStatistics>("moduleActivateState")!!
        // Reading todayCollect fails until the header's views are bound, so a successful read
        // marks the header as ready.
        waitFor { runCatching { header.todayCollect }.isSuccess }
        return activity to list
    }

    @Test
    fun home_showsRootMenusAndActions_withTheValuesOfItsAccount() {
        // Parent -100 marks a root item. Menu 2 differs from menu 1 in its first boolean, which is
        // false, and it must not appear.
        db.menuDao.insert(Menu(1, -100, "forest", "森林", null, true, true), Menu(2, -100, "off", "停用", null, false, true))
        db.actionDao.insert(
            Action(3001, -100, "根开关", type = 7, defaultValue = "false", isEnable = true, isShow = true),
            Action(3002, -100, "时段", type = 1, entries = "早上,中午,晚上", entryValues = "morning,noon,night", isEnable = true, isShow = true),
            Action(3003, -100, "隐藏", type = 2, isEnable = true, isShow = false),
            Action(3004, 1, "子项", type = 7, isEnable = true, isShow = true),
        )
        // Action 3002 has a value under account "0" and another under "u1". Home must show the one
        // under "0".
        db.userActionDao.insert(UserAction(3001, "0", "true"), UserAction(3002, "0", "noon"), UserAction(3002, "u1", "night"))
        val (_, list) = openHome()
        // Menus are keyed "m" plus their id and actions by their id, and the list fills
        // asynchronously.
        waitFor { list.findPreference<Preference>("m1") != null && list.findPreference<Preference>("3002") != null }
        assertNull(list.findPreference<Preference>("m2"))
        assertNull(list.findPreference<Preference>("3003"))
        // 3004 belongs to menu 1, not the root, so Home leaves it out. 3003 is left out because of
        // its false show flag.
        assertNull(list.findPreference<Preference>("3004"))
        // The switch takes its state from the stored "true" rather than from its default "false".
        assertTrue(list.findPreference<TwoStatePreference>("3001")!!.isChecked)

        // The list dialog starts from the value of Home's account ("0"), not another account's.
        list.findPreference<Preference>("3002")!!.performClick()
        waitFor { list.childFragmentManager.fragments.any { it is ListDialog && it.list.isNotEmpty() } }
        // The dialog is a child fragment of Home's list, found once its list is non-empty.
        val dialog = list.childFragmentManager.fragments.first { it is ListDialog } as ListDialog
        assertEquals(listOf("noon"), dialog.list.filter { it.switchState }.map { it.id })
    }

    /** Home's toolbar command "upload menus", as [user] of a backend stand-in, until [toast] shows; the configs sent. */
    private fun uploadMenusAs(user: String, toast: String): List<String> {
        // The server is kept in backend so that tearDown stops it even if the test fails.
        val server = BackendServer.start().also { backend = it }
        runBlocking { registerUser(server, user) }
        val (activity, _) = openHome()
        val home = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment
        home.binding.toolbar.menu.performIdentifierAction(R.id.menu_upload_menus, 0)
        waitFor { ShadowToast.getTextOfLatestToast() == toast }
        // Keeps only the config names from POST /config/app requests, in the order they were sent.
        // distinct drops retries of the same name.
        return server.requests().mapNotNull { Regex("^POST /config/app\\?name=(\\w+)").find(it)?.groupValues?.get(1) }.distinct()
    }

    @Test
    fun uploadMenus_asAdmin_storesTheActionsThenTheMenus() {
        db.menuDao.insert(Menu(1, -100, "forest", "森林", null, true, true))
        // An admin upload sends Action first and then Menu, and ends with the success toast.
        assertEquals(listOf("Action", "Menu"), uploadMenusAs("admin", "上传成功"))
        val stored = runBlocking {
            val headers = linkedMapOf("authorization" to AuthHelper.login(true)!!.second)
            // Reads the Menu config back with an admin token to show that the server kept the
            // uploaded menu.
            getRetryBlock(Ref.BooleanRef().apply { element = true }, "config/app", mapOf("name" to "Menu"), headers).getOrThrow()
        }
        assertEquals(listOf("forest"), (stored as List<*>).map { (it as Map<*, *>)["key"] })
    }

    @Test
    fun uploadMenus_whenTheActionUploadIsRefused_sendsNoMenus() {
        // A non-admin's Action upload is refused, and the Menu upload is never attempted.
        assertEquals(listOf("Action"), uploadMenusAs("u1", "没有权限"))
    }

    @Test
    fun statisticsHeader_sumsYearMonthAndToday_clickShowsTheRankingOnceIn5s() {
        val now = System.currentTimeMillis()
        // Noon on the first day of this year counts toward the year, and toward the month or day
        // only in January or on its first day.
        val startOfYear = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 12) }
        val inJanuary = Calendar.getInstance().get(Calendar.MONTH) == Calendar.JANUARY
        val isJanFirst = inJanuary && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1
        // Collected adds types 0 and 3, and help is type 1. Year collected is 5 + 7 + 100 = 112,
        // because the 1000 row is 400 days old. A null energy counts as 0.
        listOf(
            Statistics(energy = 5, type = 0, userId = "f1", uUserId = "me", time = now),
            Statistics(energy = 7, type = 3, userId = "f2", uUserId = "me", time = now),
            Statistics(energy = 2, type = 1, userId = "f1", uUserId = "me", time = now),
            Statistics(energy = null, type = 2, userId = "f1", uUserId = "me", time = now),
            Statistics(energy = 100, type = 0, userId = "f2", uUserId = "me", time = startOfYear.timeInMillis),
            Statistics(energy = 1000, type = 0, userId = "f1", uUserId = "me", time = now - 400L * 86_400_000),
        ).forEach { it.save() }
        // Friend rows give names for the ranking. f3 has no statistics and so must be missing from
        // it.
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO Friend (userId, nickName, account) VALUES ('f1', '甲', 'a1'), ('f2', '乙', 'a2'), ('f3', '丙', 'a3')"
        )
        val (activity, list) = openHome()
        val header = list.findPreference<PreferenceHeaderStatistics>("moduleActivateState")!!
        waitFor { header.yearCollect.text.isNotEmpty() }
        assertEquals("112", header.yearCollect.text)
        assertEquals("2", header.yearHelp.text)
        assertEquals("0", header.yearPouring.text)
        // Away from January the month holds only today's 5 + 7 = 12. In January the start-of-year
        // row adds 100.
        assertEquals(if (inJanuary) "112" else "12", header.monthCollect.text)
        assertEquals(if (isJanFirst) "112" else "12", header.todayCollect.text)
        assertEquals("2", header.todayHelp.text)

        // The ranking: most collected first; a friend with nothing collected is left out.
        val row = list.listView.getChildAt(0)
        // The header is the first row of the list view, and clicking it opens the ranking dialog.
        row.performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("statisticsDialog")?.let { (it as ListDialog).list.isNotEmpty() } == true }
        val ranking = activity.supportFragmentManager.findFragmentByTag("statisticsDialog") as ListDialog
        // The ranking covers all time: f1 has 5 + 1000 = 1005 and f2 has 7 + 100 = 107, each row's
        // order being its collected sum.
        assertEquals(listOf("f1" to 1005L, "f2" to 107L), ranking.list.map { it.id to it.order })
        assertEquals("收：1005 帮：2 浇：0", ranking.list[0].info1.toString())

        // A second click right after the first shows the throttle string instead of opening the
        // ranking again.
        row.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.young_people_can_t_be_too_fast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dataViewChange_opensTheTableViewerOnThatTable_listingItsRows_longPressCopies() {
        Statistics(energy = 5, type = 0, userId = "f1", uUserId = "me", time = 1_700_000_000_000).save()
        Statistics(energy = 9, type = 2, userId = "f2", uUserId = "me", time = 1_700_000_000_000).save()
        val (activity, list) = openHome()
        // Calling the change listener directly opens the table viewer as a real pick would,
        // without the preference's dialog.
        list.findPreference<ListPreference>("data_view")!!.callChangeListener("statistics")
        lateinit var sheet: DataFragment
        waitFor {
            (list.childFragmentManager.findFragmentByTag("DataFragment") as? DataFragment)
                ?.takeIf { it.view != null && it.root.dataAdapter.items.size == 2 }?.also { sheet = it } != null
        }
        // The chosen table name is passed to DataFragment in its "type" argument.
        assertEquals("statistics", sheet.requireArguments().getString("type"))
        @Suppress("UNCHECKED_CAST")
        val rows = sheet.root.dataAdapter.items as List<Map<String, String?>>
        // Rows are maps from column names to strings, in insertion order.
        assertEquals(listOf("5", "9"), rows.map { it["energy"] })
        // Epoch times are shown formatted with the local time zone.
        assertEquals(unnamed.TimeUtils.format(1_700_000_000_000, "yyyy-MM-dd HH:mm:ss"), rows[0]["time"])

        waitFor { sheet.root.recyclerView.childCount == 2 }
        // The sheet's header is as tall as its content, so its title shows.
        val header = sheet.root.header
        assertTrue(header.height > 1 && header.height >= header.title.bottom)
        val first = sheet.root.recyclerView.getChildAt(0)
        // A long press copies the row as JSON to the clipboard and shows a toast.
        assertTrue(first.performLongClick())
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertNotNull(first.findViewById(R.id.data_explained))
        assertTrue(clip, clip.contains("\"energy\":\"5\""))
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
    }
}
