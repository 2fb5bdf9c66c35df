package com.leo.xposed.xradiant.ui

import com.leo.xposed.xradiant.registerUser
import com.leo.xposed.xradiant.waitFor
import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import backend.BackendServer
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.Menu
import com.leo.xposed.xradiant.data.entities.RuntimeInfo
import com.leo.xposed.xradiant.data.entities.TaskRecord
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.ui.home.ChildActivity
import com.leo.xposed.xradiant.ui.home.ChildMenuPreferenceFragment
import com.leo.xposed.xradiant.ui.home.HomeFragment
import com.leo.xposed.xradiant.ui.home.HomePreferenceFragment
import com.leo.xposed.xradiant.ui.settings.ServicesActivity
import com.leo.xposed.xradiant.ui.settings.SettingsFragment
import com.leo.xposed.xradiant.ui.settings.SettingsPreferenceFragment
import com.leo.xposed.xradiant.ui.settings.ThemeActivity
import com.leo.xposed.xradiant.utils.getRetryBlock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.AppDatabase
import unnamed.AppPreferences

/** The app's start, its tabs and screens, and the Home menu's commands, as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val db get() = AppDatabase.getInstance()
    private var backend: BackendServer? = null

    @After
    fun tearDown() {
        backend?.stop()
    }

    private fun loggedInToday(token: String = "token-1") {
        TaskRecord(name = "用户登录Login").save()
        RuntimeInfo.saveToken(token, null)
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.page(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private inline fun <reified T : Fragment> MainActivity.waitForPage(): T {
        waitFor { page() is T && page()!!.childFragmentManager.fragments.isNotEmpty() }
        return page() as T
    }

    private fun Fragment.preferences() = childFragmentManager.fragments.single() as PreferenceFragmentCompat

    @Test
    fun noLoginStored_startsTheLoginScreenForAResult_okShowsHome_cancelEnds() {
        val activity = start()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.leo.xposed.xradiant.ui.login.LoginActivity", login.component!!.className)
        assertNull(activity.page())
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null)
        activity.waitForPage<HomeFragment>()

        val second = start()
        waitFor { shadowOf(second).peekNextStartedActivityForResult() != null }
        shadowOf(second).receiveResult(shadowOf(second).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(second.isFinishing)
    }

    @Test
    fun loginRecordWithoutToken_orTokenWithYesterdaysRecord_startsTheLoginScreen() {
        TaskRecord(name = "用户登录Login").save()
        val noToken = start()
        waitFor { shadowOf(noToken).peekNextStartedActivityForResult() != null }

        db.openHelper.writableDatabase.execSQL("DELETE FROM TaskRecord")
        TaskRecord(name = "用户登录Login", completionTime = System.currentTimeMillis() - 86_400_000L).save()
        RuntimeInfo.saveToken("token-1", null)
        val yesterday = start()
        waitFor { shadowOf(yesterday).peekNextStartedActivityForResult() != null }
        assertNull(yesterday.page())
    }

    @Test
    fun loginRecordedTodayWithToken_startsOnTheHomeTabWithTheRootMenus() {
        loggedInToday()
        db.menuDao.insert(Menu(1, -100, "forest", "森林", null, true, true), Menu(11, 1, "collect", "收取能量", null, true, true))
        val activity = start()
        val home = activity.waitForPage<HomeFragment>()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(R.id.nav_home, activity.binding.bottomNavigation.selectedItemId)
        assertEquals("首页", home.binding.toolbar.title)
        val list = home.preferences() as HomePreferenceFragment
        waitFor { list.findPreference<Preference>("m1") != null }
        assertNull(list.findPreference<Preference>("m11"))

        // The root menu opens its child screen, which shows the menu's title and its own list.
        list.findPreference<Preference>("m1")!!.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor { app.peekNextStartedActivity() != null }
        val child = Robolectric.buildActivity(ChildActivity::class.java, app.nextStartedActivity).setup().get()
        assertEquals("森林", child.binding.toolbar.title)
        assertTrue(child.supportFragmentManager.findFragmentById(R.id.settings_container) is ChildMenuPreferenceFragment)
    }

    @Test
    fun homeSearch_listsTheMatchingActionsWithTheirMenuPath() {
        loggedInToday()
        db.menuDao.insert(Menu(1, -100, "forest", "森林", null, true, true), Menu(11, 1, "collect", "收取能量", null, true, true))
        db.actionDao.insert(Action(1001, 11, "收取好友能量", type = 7, isShow = true), Action(1002, 11, "收取间隔", type = 3, isShow = true))
        val home = start().waitForPage<HomeFragment>()
        val search = home.binding.toolbar.menu.findItem(R.id.menu_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("好友", false)
        val results = home.binding.searchResult
        waitFor { results.isVisible && results.childCount > 0 }
        assertEquals(1, results.childCount)
        assertEquals("收取好友能量", results.getChildAt(0).findViewById<TextView>(R.id.tv_title)!!.text.toString())
        assertEquals("位于: 森林 > 收取能量", results.getChildAt(0).findViewById<TextView>(R.id.tv_menu_info)!!.text.toString())
        (search.actionView as SearchView).setQuery("", false)
        assertFalse(results.isVisible)
    }

    @Test
    fun defaultPageSetting_picksTheStartTab_andEachTabShowsItsScreen() {
        loggedInToday()
        AppPreferences.prefs.edit().putInt("defaultPage", 2).commit()
        val activity = start()
        val settings = activity.waitForPage<SettingsFragment>()
        assertEquals("设置", settings.binding.toolbar.title)
        assertTrue(settings.preferences() is SettingsPreferenceFragment)

        activity.findViewById<View>(R.id.nav_home)!!.performClick()
        activity.waitForPage<HomeFragment>()
        activity.findViewById<View>(R.id.nav_settings)!!.performClick()
        activity.waitForPage<SettingsFragment>()
    }

    @Test
    fun settingsRows_openTheThemeAndServicesScreens() {
        loggedInToday()
        AppPreferences.prefs.edit().putInt("defaultPage", 2).commit()
        val activity = start()
        val list = activity.waitForPage<SettingsFragment>().preferences()

        list.findPreference<Preference>("theme")!!.performClick()
        val theme = shadowOf(activity).nextStartedActivity
        assertEquals(ThemeActivity::class.java.name, theme.component!!.className)
        val themeScreen = Robolectric.buildActivity(ThemeActivity::class.java, theme).setup().get()
        val themeList = themeScreen.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        assertEquals("2", (themeList.findPreference<Preference>("defaultPage") as rikka.preference.SimpleMenuPreference).value)

        list.findPreference<Preference>("service")!!.performClick()
        val services = shadowOf(activity).nextStartedActivity
        assertEquals(ServicesActivity::class.java.name, services.component!!.className)
        val servicesScreen = Robolectric.buildActivity(ServicesActivity::class.java, services).setup().get()
        ShadowLooper.idleMainLooper()
        val title = servicesScreen.findViewById<TextView>(android.R.id.title)!!
        val summary = servicesScreen.findViewById<TextView>(android.R.id.summary)!!
        assertTrue(title.isShown && summary.isShown)
        assertEquals("Shizuku 服务未运行", title.text.toString())
        assertEquals(" 守护进程未运行", summary.text.toString())
    }

    @Test
    fun homeMenuReset_replacesTheStoredUserActionsWithTheBackendDefaults() = runBlocking {
        backendWithLogin("alice")
        db.userActionDao.insert(UserAction(1001, "0", "false"), UserAction(9999, "0", "x"))

        val home = start().waitForPage<HomeFragment>()
        home.binding.toolbar.menu.performIdentifierAction(R.id.menu_sync_user_actions, 0)
        waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("重置成功", ShadowToast.getTextOfLatestToast())
        val stored = db.userActionDao.getAll().associate { it.actionId to it.value }
        assertEquals(mapOf(1001L to "true", 1004L to "1", 1005L to "morning,noon", 2002L to "2"), stored)
    }

    @Test
    fun homeMenuUpload_sendsTheLocalMenusAndActionsToTheBackend() = runBlocking {
        backendWithLogin("admin")
        db.menuDao.insert(Menu(7, -100, "mine", "我的", null, true, true))
        db.actionDao.insert(Action(7001, 7, "我的功能", type = 7, isShow = true))

        val home = start().waitForPage<HomeFragment>()
        home.binding.toolbar.menu.performIdentifierAction(R.id.menu_upload_menus, 0)
        waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("上传成功", ShadowToast.getTextOfLatestToast())
        val headers = linkedMapOf("authorization" to db.runtimeInfoDao.getByName("token")!!.data!!)
        fun uploaded(name: String) = runBlocking {
            getRetryBlock(flag(), "config/app?name=$name", emptyMap(), headers).getOrThrow()
        }.toString()
        assertTrue(uploaded("Menu"), uploaded("Menu").contains("我的"))
        assertTrue(uploaded("Action"), uploaded("Action").contains("我的功能"))
    }

    /** The backend stand-in with [userId] registered and stored as the app's account, and a stale token. */
    private suspend fun backendWithLogin(userId: String) {
        val server = BackendServer.start().also { backend = it }
        registerUser(server, userId)
        // The backend answers the stale token with 403 and the command logs in again with the stored user.
        loggedInToday(token = "stale")
    }

    private fun flag() = Ref.BooleanRef().apply { element = true }
}
