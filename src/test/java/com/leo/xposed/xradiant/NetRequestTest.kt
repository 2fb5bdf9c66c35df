/*
 * Runs the app's request helpers under Robolectric against a backend server started for each test.
 * Each test gets a fresh app context and database, then points the enabled server and the default
 * server list at that backend. The helpers below build on each other: captchaKey feeds register,
 * and register feeds storedUser. Every request takes a Ref.BooleanRef set to true by flag(), and
 * the retry test checks how that flag changes.
 */
package com.leo.xposed.xradiant

import backend.BackendServer
import com.leo.xposed.xradiant.data.dto.LoginInfoDto
import com.leo.xposed.xradiant.data.entities.User
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.ui.base.cloudTaskHttpRequest
import com.leo.xposed.xradiant.ui.login.LoginActivityCaptchaRequest
import com.leo.xposed.xradiant.ui.login.data.LoginDataSource
import com.leo.xposed.xradiant.ui.login.data.LoginRepository
import com.leo.xposed.xradiant.utils.RetryUtil
import com.leo.xposed.xradiant.utils.getRetryBlock
import com.leo.xposed.xradiant.utils.postJsonRetryBlock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppContext
import unnamed.AppDatabase
import unnamed.CryptoKeys
import unnamed.GsonProvider
import unnamed.RetryConfig
import unnamed.ServerDefaults
import unnamed.encode
import unnamed.getRuntimeInfo

/** The app's request code against the backend stand-in, through the network layer. */
@RunWith(RobolectricTestRunner::class)
class NetRequestTest {
    private lateinit var backend: BackendServer
    /**
     * A getter rather than a field, so each use reads the instance that AppDatabase.init set up in
     * setUp.
     */
    private val db get() = AppDatabase.getInstance()

    @Before
    fun setUp() {
        // The order matters: AppDatabase.init and the backend must exist before
        // serverUrlDao.enable and the ServerDefaults override can point requests at backend.url().
        val app = RuntimeEnvironment.getApplication()
        AppContext.init(app)
        AppDatabase.init(app)
        backend = BackendServer.start()
        db.serverUrlDao.enable(backend.url())
        ServerDefaults.defaultServers = lazyOf(listOf(backend.url()))
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * A new flag starting at true for each request, so no request sees what an earlier one did to
     * it.
     */
    private fun flag() = Ref.BooleanRef().apply { element = true }

    /** The captcha key from the login screen's request; the stand-in tells the code shown. */
    private suspend fun captchaKey(): String = LoginActivityCaptchaRequest(flag(), emptyMap())().getOrThrow()!!["key"]!!

    /**
     * Registers with the password encoded by userId and CryptoKeys.loginKey. The captcha is the
     * code the backend last issued, unless code overrides it.
     */
    private suspend fun register(userId: String, password: String, code: String? = null): Result<Any?> {
        val key = captchaKey()
        val body = GsonProvider.get().toJson(mapOf(
            "userId" to userId,
            "password" to password.encode(userId, CryptoKeys.loginKey),
            "captchaId" to key,
            "captcha" to (code ?: backend.lastCaptchaCode()),
        ))
        // The authorization header starts empty because no user has logged in yet.
        return postJsonRetryBlock(flag(), "user/register", body, linkedMapOf("authorization" to ""))
    }

    /** A registered user stored as the app's login account, with no token yet. */
    private suspend fun storedUser() {
        register("alice", "secret1").getOrThrow()
        db.userDao.insert(User("alice", "secret1".encode("alice", CryptoKeys.loginKey), account = "alice"))
    }

    @Test
    fun reply403_logsInAgainAndResendsOnceWithTheNewToken() = runBlocking {
        storedUser()
        val headers = linkedMapOf("authorization" to "")
        // The headers map is passed in so the test can check, after the request, the token written
        // into it.
        val tasks = cloudTaskHttpRequest(flag(), emptyMap(), headers).getOrThrow()
        assertEquals(listOf("1", "2"), tasks.map { it.id })
        val token = getRuntimeInfo("token")?.data
        assertFalse(token.isNullOrEmpty())
        // The token in the runtime info and the header sent must be the same value.
        assertEquals(token, headers["authorization"])
    }

    @Test
    fun reply511_becomesCaptchaException() = runBlocking {
        // Passing "wrong" makes the captcha not match the backend's last code.
        val error = register("bob", "secret1", code = "wrong").exceptionOrNull()
        assertTrue(error is CaptchaException)
        assertEquals("验证码错误", error!!.message)
    }

    @Test
    fun blankBody_givesUnknownNetworkFailure() = runBlocking {
        val result = getRetryBlock(flag(), "common/ping", emptyMap(), linkedMapOf("authorization" to ""))
        assertEquals("未知网络问题", result.exceptionOrNull()!!.message)
    }

    @Test
    fun unknownHost_isRetriedOnTheFastestServerAndTheRetryClearsTheFirstTryFlag() = runBlocking {
        storedUser()
        // Enables an address on the reserved .invalid domain, which never resolves.
        db.serverUrlDao.enable("http://nothing.invalid/")
        val flag = flag()
        val headers = linkedMapOf("authorization" to "")
        // Allows up to 3 tries 500 ms apart, and RetryConfig shares the same flag the request
        // reads.
        val result = RetryUtil.retry(3, 500L, RetryConfig(flag)) { cloudTaskHttpRequest(flag, emptyMap(), headers) }
        assertFalse(flag.element)
        assertEquals(2, result!!.getOrThrow().size)
    }

    @Test
    fun registerThenLogin_samePasswordSucceeds_wrongPasswordFails() = runBlocking {
        assertEquals("carol", register("carol", "secret1").getOrThrow())
        val login = LoginRepository(LoginDataSource())
        // Gets a fresh captcha key for each login attempt, so the second attempt does not reuse
        // the first one's captcha.
        suspend fun logIn(password: String) = captchaKey().let { key ->
            login.login(LoginInfoDto("carol", password.encode("carol", CryptoKeys.loginKey), backend.lastCaptchaCode(), key))
        }
        val user = logIn("secret1").getOrThrow()!!
        assertEquals("carol", user.userId)
        assertEquals("secret1".encode("carol", CryptoKeys.loginKey), user.userInfo!!.password)
        val wrong = logIn("secret2")
        assertTrue(wrong.isFailure)
        // The failure must carry a message that is not empty.
        assertNotEquals("", wrong.exceptionOrNull()!!.message.orEmpty())
    }
}
