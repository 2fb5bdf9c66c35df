package com.leo.xposed.xradiant.ui.home

import com.leo.xposed.xradiant.waitFor
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.Menu
import com.leo.xposed.xradiant.data.entities.Mobile
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppDatabase

/** A menu's child screen: its child menus and actions, built from the database. */
@RunWith(RobolectricTestRunner::class)
class ChildScreenTest {
    private val db get() = AppDatabase.getInstance()

    private fun openChild(menuId: Long): ChildMenuPreferenceFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChildActivity::class.java)
            .putExtra("parentId", menuId).putExtra("title", "森林")
        val activity = Robolectric.buildActivity(ChildActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.findFragmentById(R.id.settings_container) as ChildMenuPreferenceFragment
    }

    @Test
    fun childScreen_showsChildMenusAndShownActions_switchIsStoredAndBroadcast_emptyMenuToasts() {
        db.menuDao.insert(
            Menu(1, -100, "forest", "森林", null, true, true),
            Menu(11, 1, "collect", "收取能量", null, true, true),
            Menu(12, 1, "empty", "空菜单", null, true, true),
        )
        db.actionDao.insert(
            Action(1001, 1, "收取好友能量", type = 7, group = "收取", defaultValue = "false", isEnable = true, isShow = true),
            Action(1003, 1, "隐藏", type = 2, isEnable = true, isShow = false),
            Action(2001, 11, "子菜单的开关", type = 7, isEnable = true, isShow = true),
        )
        val child = openChild(1)
        waitFor { child.findPreference<Preference>("1001") != null && child.findPreference<Preference>("m12") != null }
        assertNotNull(child.findPreference<Preference>("m11"))
        assertNull(child.findPreference<Preference>("1003"))
        assertNull(child.findPreference<Preference>("2001"))

        // A switch change is stored for the screen's account and broadcast with the action id.
        child.findPreference<TwoStatePreference>("1001")!!.performClick()
        assertEquals("true", db.userActionDao.findById(1001, child.defaultKey)!!.value)
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals("com.eg.android.AlipayGphone.XRadiant.UpdateConfig", sent.action)
        assertEquals(1001L, sent.getLongExtra("id", 0))

        // A menu with neither children nor actions shows the toast; one with them opens its screen.
        child.findPreference<Preference>("m12")!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("功能正在建设中，客官莫急~~", ShadowToast.getTextOfLatestToast())
        child.findPreference<Preference>("m11")!!.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor { app.peekNextStartedActivity() != null }
        assertEquals(11L, app.nextStartedActivity.getLongExtra("parentId", 0))
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun multiSelectList_selectAllThenOk_savesTheChosenIdsJoinedByCommas() {
        db.menuDao.insert(Menu(1, -100, "forest", "森林", null, true, true))
        db.actionDao.insert(
            Action(1005, 1, "时段", type = 1, entries = "早上,中午,晚上", entryValues = "morning,noon,night", isEnable = true, isShow = true),
        )
        val child = openChild(1)
        waitFor { child.findPreference<Preference>("1005") != null }
        child.findPreference<Preference>("1005")!!.performClick()
        waitFor { child.childFragmentManager.fragments.any { it is ListDialog && it.view != null } }
        val dialog = child.childFragmentManager.fragments.first { it is ListDialog } as ListDialog
        val views = dialog.requireView().all()
        views.filterIsInstance<Toolbar>().first().menu.performIdentifierAction(R.id.menu_select_all, 0)
        views.filterIsInstance<Button>().first { it.text == RuntimeEnvironment.getApplication().getText(android.R.string.ok) }.performClick()
        waitFor { db.userActionDao.findById(1005, child.defaultKey)?.value?.split(",")?.size == 3 }
        assertEquals(setOf("morning", "noon", "night"), db.userActionDao.findById(1005, child.defaultKey)!!.value!!.split(",").toSet())
    }

    @Test
    fun generatePhoneNumbers_continuesAfterTheHighestStoredNumberOfThePrefix() {
        db.menuDao.insert(Menu(4, -100, "mobile", "手机号", null, true, true))
        db.actionDao.insert(
            Action(1044, 4, "前缀", type = 2, defaultValue = "13800138", isEnable = true, isShow = true),
            Action(1045, 4, "生成手机号", type = 4, isEnable = true, isShow = true),
        )
        db.mobileDao.insert(Mobile("13800138005"), Mobile("13900000009"))
        val child = openChild(4)
        waitFor { child.findPreference<Preference>("1045") != null }
        child.findPreference<Preference>("1045")!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("13800138生成成功：994个", ShadowToast.getTextOfLatestToast())
        assertEquals("13800138999", db.mobileDao.getPrefixMaxNum("13800138%"))

        // A one-digit prefix leaves a ten-digit suffix; an eleven-digit prefix leaves none to generate.
        for ((prefix, toast) in listOf("2" to "2生成成功：1000个", "13800138999" to "13800138999前缀已全部生成过了，请更换")) {
            db.userActionDao.insert(UserAction(1044, child.defaultKey, prefix))
            ShadowToast.reset()
            child.findPreference<Preference>("1045")!!.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertEquals("20000001000", db.mobileDao.getPrefixMaxNum("2%"))
    }
}
