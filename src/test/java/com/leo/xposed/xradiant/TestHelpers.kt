package com.leo.xposed.xradiant

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceFragmentCompat
import backend.BackendServer
import com.leo.xposed.xradiant.data.entities.RuntimeInfo
import com.leo.xposed.xradiant.data.entities.TaskRecord
import com.leo.xposed.xradiant.data.entities.User
import com.leo.xposed.xradiant.ui.MainActivity
import com.leo.xposed.xradiant.ui.login.LoginActivityCaptchaRequest
import com.leo.xposed.xradiant.ui.settings.SettingsFragment
import com.leo.xposed.xradiant.utils.postJsonRetryBlock
import kotlin.jvm.internal.Ref
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import unnamed.AppDatabase
import unnamed.AppPreferences
import unnamed.CryptoKeys
import unnamed.GsonProvider
import unnamed.ServerDefaults
import unnamed.encode

/** Runs the main looper (and lets background work go on) until [done] holds; fails after 20 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/**
 * Points the app at [backend], registers [userId] there and stores it as the app's login account
 * (no token yet: the first request logs in with it).
 */
suspend fun registerUser(backend: BackendServer, userId: String, password: String = "secret1", displayName: String? = null) {
    val db = AppDatabase.getInstance()
    db.serverUrlDao.enable(backend.url())
    ServerDefaults.defaultServers = lazyOf(listOf(backend.url()))
    val flag = Ref.BooleanRef().apply { element = true }
    val key = LoginActivityCaptchaRequest(flag, emptyMap())().getOrThrow()!!["key"]!!
    val body = GsonProvider.get().toJson(mapOf("userId" to userId, "captchaId" to key, "captcha" to backend.lastCaptchaCode(),
        "password" to password.encode(userId, CryptoKeys.loginKey)))
    postJsonRetryBlock(flag, "user/register", body, linkedMapOf("authorization" to "")).getOrThrow()
    db.userDao.insert(User(userId, password.encode(userId, CryptoKeys.loginKey), account = userId, displayName = displayName))
}

/** The app started on the Settings tab after a login today, and the tab's preference list. */
fun openSettingsList(): Pair<MainActivity, PreferenceFragmentCompat> {
    TaskRecord(name = "用户登录Login").save()
    RuntimeInfo.saveToken("token-1", null)
    AppPreferences.prefs.edit().putInt("defaultPage", 2).commit()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    lateinit var page: Fragment
    waitFor {
        page = main.supportFragmentManager.findFragmentById(R.id.fragment_container) ?: return@waitFor false
        page is SettingsFragment && page.childFragmentManager.fragments.isNotEmpty()
    }
    return main to page.childFragmentManager.fragments.single() as PreferenceFragmentCompat
}
