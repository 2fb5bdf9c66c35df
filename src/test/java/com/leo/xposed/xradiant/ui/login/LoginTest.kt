/*
 * Drives the register and login screens against a local BackendServer, to which setUp points the
 * app's server list, with the privacy policy accepted beforehand. register fills the form with the
 * server's latest captcha code and taps once. submit can load a new captcha first, then fills the
 * form and taps login. The waitFor here polls a condition for up to 20 seconds, idling the main
 * looper between tries, so that network results reach the UI. Several tests sleep just over one
 * second between taps, because login and register ignore repeated clicks within a second.
 */
package com.leo.xposed.xradiant.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import backend.BackendServer
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.LoginInfoDto
import com.leo.xposed.xradiant.data.entities.Statistics
import com.leo.xposed.xradiant.ui.login.data.LoginDataSource
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppDatabase
import unnamed.AppPreferences
import unnamed.CryptoKeys
import unnamed.ServerDefaults
import unnamed.encode
import unnamed.getRuntimeInfo

/** Register and login screens against the backend stand-in, as a user drives them. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var backend: BackendServer
    private val db get() = AppDatabase.getInstance()

    @Before
    fun setUp() {
        backend = BackendServer.start()
        // Both the enabled server URL and the default list are set to this server, so no request
        // can reach another host.
        db.serverUrlDao.enable(backend.url())
        // lazyOf replaces the lazy default with an already computed value.
        ServerDefaults.defaultServers = lazyOf(listOf(backend.url()))
        AppPreferences.prefs.edit().putBoolean("privacyPolicyAccepted", true).commit()
    }

    @After
    fun tearDown() = backend.stop()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // check throws IllegalStateException with the name of what was awaited once the 20
            // seconds pass.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /** The register screen after one tap on register with the captcha read from its image. */
    private fun register(user: String, password: String, confirm: String = password, intent: Intent? = null): RegisterActivity {
        val screen = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        // The captcha ImageView's tag is set once the image has loaded, so the code read from the
        // server matches the image shown.
        waitFor("register captcha") { screen.binding.ivCaptcha.tag != null }
        screen.binding.username.setText(user)
        screen.binding.password.setText(password)
        screen.binding.confirmPassword.setText(confirm)
        // The code comes from the server rather than from the image, and it is the last one the
        // server issued.
        screen.binding.captcha.setText(backend.lastCaptchaCode())
        screen.binding.register.performClick()
        return screen
    }

    private fun registered(user: String, password: String) =
        register(user, password).let { waitFor("registered") { it.isFinishing } }

    private fun loginScreen(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Fills the form; a [code] first loads a captcha with a tap on its image. */
    private fun LoginActivity.submit(user: String, password: String, code: (() -> String)? = null) {
        if (code != null) {
            // Clearing the tag first ensures the wait below sees the new captcha, not the one
            // already shown.
            binding.ivCaptcha.tag = null
            binding.ivCaptcha.performClick()
            waitFor("login captcha") { binding.ivCaptcha.tag != null }
            binding.captcha.setText(code())
        }
        binding.username.setText(user)
        binding.password.setText(password)
        binding.login.performClick()
    }

    @Test
    fun register_openedFromLogin_mismatchSendsNothing_validCreatesTheUser() {
        val loginScreen = loginScreen()
        loginScreen.binding.register.performClick()
        val intent = shadowOf(loginScreen).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, intent.component!!.className)
        val screen = register("dave", "secret1", confirm = "secret2", intent = intent)
        waitForToast("两次密码不一致")
        // A password mismatch is caught on the device, so the screen stays open.
        assertFalse(screen.isFinishing)
        // The same single-use captcha still works, so the mismatch sent nothing.
        Thread.sleep(1100)
        screen.binding.confirmPassword.setText("secret1")
        screen.binding.register.performClick()
        waitForToast("注册成功")
        assertTrue(screen.isFinishing)
        val login = runBlocking {
            // Logging in directly with the encoded password shows that the server created the
            // user.
            LoginDataSource().login(LoginInfoDto("dave", "secret1".encode("dave", CryptoKeys.loginKey), null, null))
        }
        assertEquals("dave", login.getOrThrow()!!.userId)
    }

    @Test
    fun login_storesTokenAndUser_recordsToday_finishesOk() {
        registered("erin", "secret1")
        val screen = loginScreen()
        screen.submit("erin", "secret1") { backend.lastCaptchaCode() }
        // After the captcha tap the image view holds a drawable.
        assertNotNull(screen.binding.ivCaptcha.drawable)
        waitFor("login finished") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertFalse(getRuntimeInfo("token")?.data.isNullOrEmpty())
        // The stored password is the encoded form, not the plain text.
        assertEquals("secret1".encode("erin", CryptoKeys.loginKey), db.userDao.getUser()!!.password)
        // A successful login records today's run under the screen's record name.
        assertTrue(db.taskRecordDao.hasToday(screen.recordName))
    }

    @Test
    fun wrongPasswordOrCaptcha_showsServerMessage_keepsScreen() {
        registered("gina", "secret1")
        val screen = loginScreen()
        screen.submit("gina", "secret2")
        // The toast text comes from the server's reply.
        waitForToast("用户名或密码错误")
        Thread.sleep(1100)
        screen.submit("gina", "secret1") { "x" }
        waitForToast("验证码错误")
        // After a failure the login button is enabled again for another try.
        waitFor("button enabled") { screen.binding.login.isEnabled }
        assertFalse(screen.isFinishing)
        // Neither failure stores a token.
        assertTrue(getRuntimeInfo("token")?.data.isNullOrEmpty())
    }

    @Test
    fun formValidation_enablesLoginOnlyForValidInput() {
        val screen = loginScreen()
        fun type(user: String, password: String): Boolean {
            screen.binding.username.setText(user)
            screen.binding.password.setText(password)
            return screen.binding.login.isEnabled
        }
        // An address containing "@" must be a valid email. Plain names such as "hank" also pass.
        assertFalse(type("bad@mail", "secret1"))
        assertEquals(screen.getString(R.string.invalid_username), screen.binding.username.error)
        // Five characters fail as a password, and six pass.
        assertFalse(type("a@b.com", "12345"))
        assertEquals(screen.getString(R.string.invalid_password), screen.binding.password.error)
        assertTrue(type("a@b.com", "123456"))
        assertTrue(type("hank", "123456"))
    }

    @Test
    fun lockoutRefuses_privacyRejectSendsNothing_acceptLogsIn() {
        registered("ivy", "secret1")
        val screen = loginScreen()
        // A passwordTime an hour ahead locks login, so the first submit is refused with a toast
        // beginning with the lockout text.
        AppPreferences.prefs.edit().putLong("passwordTime", System.currentTimeMillis() + 3_600_000).commit()
        screen.submit("ivy", "secret1")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("验证码错误，等到："))
        AppPreferences.prefs.edit().remove("passwordTime").putBoolean("privacyPolicyAccepted", false).commit()
        Thread.sleep(1100)
        // With the lock removed and privacy no longer accepted, login first shows the privacy
        // dialog.
        screen.binding.login.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_reject)!!.performClick()
        // Rejecting leaves the button enabled and does not store acceptance.
        assertTrue(screen.binding.login.isEnabled)
        assertFalse(AppPreferences.prefs.getBoolean("privacyPolicyAccepted", false))
        Thread.sleep(1100)
        screen.binding.login.performClick()
        Thread.sleep(1100) // the accept re-runs login(), whose click debounce is one second
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_accept)!!.performClick()
        assertTrue(AppPreferences.prefs.getBoolean("privacyPolicyAccepted", false))
        waitFor("login finished") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun monthlyRollUp_sumsEarlierMonthsIntoOneRowEach_deletesRawRows() {
        // Builds a timestamp at noon on the given day, that many months back.
        fun midMonth(monthsAgo: Long, day: Int) = LocalDate.now().minusMonths(monthsAgo).withDayOfMonth(day)
            .atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Two months ago holds 5 + 7 = 12 and one month ago holds 3. The last row, with no time
        // given, stays in the current month.
        Statistics(energy = 5, type = 0, userId = "f1", uUserId = "me", time = midMonth(2, 14)).save()
        Statistics(energy = 7, type = 0, userId = "f1", uUserId = "me", time = midMonth(2, 15)).save()
        Statistics(energy = 3, type = 0, userId = "f1", uUserId = "me", time = midMonth(1, 15)).save()
        Statistics(energy = 1, type = 0, userId = "f1", uUserId = "me").save()
        registered("jo", "secret1")
        val screen = loginScreen()
        screen.submit("jo", "secret1")
        waitFor("login finished") { screen.isFinishing }
        val rows = db.statisticsDao.getAll()
        // Each earlier month becomes one row with state 1 holding its sum. Only the current
        // month's raw row is left with state 0.
        assertEquals(listOf(3L, 12L), rows.filter { it.state == 1 }.map { it.energy }.sortedBy { it })
        assertEquals(listOf(1L), rows.filter { it.state == 0 }.map { it.energy })
    }
}
