/*
 * Decides at launch whether to show the login screen or the tabs, then puts one fragment per
 * bottom-navigation item into fragment_container. The login check reads the database on the IO
 * dispatcher, and the login result either shows the tabs or ends the activity. Every INavContainer
 * method drives the bar's hide-on-scroll behavior, so the bar's layout params must carry a
 * HideBottomViewOnScrollBehavior.
 */
package com.leo.xposed.xradiant.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.ActivityMainBinding
import com.leo.xposed.xradiant.interfaces.INavContainer
import com.leo.xposed.xradiant.ui.base.BaseActivity
import com.leo.xposed.xradiant.ui.home.HomeFragment
import com.leo.xposed.xradiant.ui.settings.SettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.AppDatabase
import unnamed.AppPreferences

/**
 * The launcher: with no valid login (none recorded today, or no token) it starts the login screen
 * for a result first; then it shows the tabs of the bottom navigation, starting on defaultPage.
 */
class MainActivity : BaseActivity<ActivityMainBinding>(), INavContainer {

    /**
     * Registered as a property initializer, before the activity starts, as the result API
     * requires; any result but RESULT_OK, such as backing out of login, closes the activity.
     */
    private val login = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) showPages() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated screen keeps its login and its tab.
        if (savedInstanceState != null) {
            // The fragment manager restores the shown fragment, so only the listener is attached
            // again and showPage is not called.
            binding.bottomNavigation.setOnItemSelectedListener { showPage(it.itemId); true }
            return
        }
        launchCoroutine {
            val loggedIn = withContext(Dispatchers.IO) {
                val db = AppDatabase.getInstance()
                // Both must hold: a login record for today and a non-empty token; a missing token
                // row counts as empty.
                db.taskRecordDao.hasToday(LOGIN_RECORD) && !db.runtimeInfoDao.getByName("token")?.data.isNullOrEmpty()
            }
            if (loggedIn) showPages() else login.launch(Intent().setClassName(this@MainActivity, LOGIN_ACTIVITY))
        }
    }

    private fun showPages() {
        val navigation = binding.bottomNavigation
        // defaultPage is a position in the menu, 1 when unset, turned into the item id that PAGES
        // is keyed by.
        val page = navigation.menu.getItem(AppPreferences.prefs.getInt("defaultPage", 1)).itemId
        // No listener is attached yet, so this selection does not run showPage a second time.
        navigation.selectedItemId = page
        showPage(page)
        navigation.setOnItemSelectedListener { showPage(it.itemId); true }
    }

    private fun showPage(itemId: Int) {
        // getValue throws for an item id missing from PAGES, so every menu item needs an entry.
        val name = PAGES.getValue(itemId)
        // Each selection builds a new instance by class name and replace drops the old one.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, name)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, name).commit()
    }

    @Suppress("UNCHECKED_CAST")
    private val navBehavior
        get() = (binding.bottomNavigation.layoutParams as CoordinatorLayout.LayoutParams).behavior
            as HideBottomViewOnScrollBehavior<View>

    override fun showNavigation() = navBehavior.slideUp(binding.bottomNavigation)

    override fun hideNavigation() = navBehavior.slideDown(binding.bottomNavigation)

    /**
     * These three only alias show and hide; the bar has no separate expanded state.
     */
    override fun expandNav() = showNavigation()

    override fun collapseNav() = hideNavigation()

    override fun showBottomNavigationView() = showNavigation()

    private companion object {
        /** The record LoginActivity saves when a login succeeds. */
        const val LOGIN_RECORD = "用户登录Login"
        const val LOGIN_ACTIVITY = "com.leo.xposed.xradiant.ui.login.LoginActivity"

        /** The tabs by their menu_navigation item. */
        val PAGES = mapOf(
            R.id.nav_logs to "com.leo.xposed.xradiant.ui.logs.LogsFragment",
            R.id.nav_home to HomeFragment::class.java.name,
            R.id.nav_settings to SettingsFragment::class.java.name,
        )
    }
}
