/*
 * Runs the account registration screen. On create it fetches a captcha, wires the keyboard and
 * button events, and asks for storage permission. submitRegistration runs local checks, then
 * either shows a privacy-policy dialog whose accept button continues, or calls registerUser
 * directly. registerUser and showCaptcha each run in an execute block and send a request through
 * HttpClient inside RetryUtil.retry, then map the response code: 200 yields the data, 403 logs in
 * through AuthHelper and resends once with the new authorization header, and 511 raises
 * CaptchaException. The key that showCaptcha stores in ivCaptcha's tag is read back by
 * registerUser as captchaId.
 */
package com.leo.xposed.xradiant.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.databinding.ActivityRegisterBinding
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.exception.NoLoginException
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import com.leo.xposed.xradiant.help.http.addHeaders
import com.leo.xposed.xradiant.help.http.get
import com.leo.xposed.xradiant.help.http.postJson
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import com.leo.xposed.xradiant.ui.base.BaseActivity
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import com.leo.xposed.xradiant.utils.RetryUtil
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import okhttp3.internal.http2.StreamResetException
import rikka.material.app.MaterialDialog
import unnamed.AppDatabase
import unnamed.AppLog
import unnamed.AppPreferences
import unnamed.CloseUtil
import unnamed.CryptoKeys
import unnamed.DialogUtils
import unnamed.GsonProvider
import com.leo.xposed.xradiant.help.http.HttpClient
import unnamed.HttpClientProvider
import unnamed.MainThread
import unnamed.PermissionRequest
import unnamed.Permissions
import unnamed.TimeUtils
import unnamed.ToastUtils
import unnamed.captchaBitmap
import com.absinthe.libraries.utils.R as UtilsR
import unnamed.encode

class RegisterActivity : BaseActivity<ActivityRegisterBinding>() {

    /**
     * Built on first use and reused by every registration; registerUser shows it before the
     * request and the finally callback dismisses it.
     */
    private val waitDialog by lazy { WaitDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads a captcha at once so that ivCaptcha's tag holds a key before the user can submit.
        showCaptcha() // 显示验证码

        // 处理确认密码的软键盘事件
        CloseUtil.setOnDoneListener(binding.confirmPassword) {
            // Pressing done on the confirm-password field moves focus to the captcha field instead
            // of submitting, so the captcha is filled in last.
            binding.captcha.requestFocus()
        }

        // 处理验证码的软键盘事件
        binding.captcha.setOnEditorActionListener { _, _, _ ->
            submitRegistration()
            // Returning true marks the editor action as handled; any action from the captcha field
            // submits, not only done.
            true
        }

        binding.tvViewUserId.setOnClickListener {
            finish()
        }

        // 注册
        binding.register.setOnClickListener {
            submitRegistration()
        }

        // 取消
        binding.cancel.setOnClickListener {
            finish()
        }

        // 获取验证码
        binding.ivCaptcha.setOnClickListener {
            // Tapping the image fetches a new captcha, which replaces both the bitmap and the key
            // tag.
            showCaptcha() // 点击事件
        }

        // Requests the storage permissions with request code 1; the granted callback is empty, so
        // registration goes ahead whatever the user answers.
        PermissionRequest(1).apply {
            addPermissions(*Permissions.STORAGE)
            rationale(R.string.file_read_and_write_permissions_not_obtained)
            onGranted { }
            request()
        }
    }

    /**
     * Called from the register button and from the captcha editor action. Each check returns
     * early, most of them with a toast, in this order: click throttle, lockout, matching
     * passwords, length, username, captcha, privacy consent.
     */
    fun submitRegistration() {
        // 1000毫秒内限制快速点击
        val registerButton: View = binding.register
        val currentTimeMillis = System.currentTimeMillis()
        // The time of the last accepted click is kept in the button's tag under last_click_time,
        // so it survives between calls without a field.
        val lastClickTime = registerButton.getTag(UtilsR.id.last_click_time)
        val isFastClick: Boolean
        if (lastClickTime == null) {
            registerButton.setTag(UtilsR.id.last_click_time, currentTimeMillis)
            isFastClick = false
        } else {
            // Example: a tap at 10,000 ms after one accepted at 9,400 ms gives 600 < 1000, so it
            // is dropped and 9,400 stays stored; the window counts from the last accepted tap, not
            // the last tap.
            isFastClick = currentTimeMillis - (lastClickTime as Long) < 1000L
            if (!isFastClick) {
                registerButton.setTag(UtilsR.id.last_click_time, currentTimeMillis)
            }
        }
        if (isFastClick) {
            return
        }

        // 检查密码错误后的锁定时间
        val prefs = AppPreferences.prefs
        // passwordTime holds an epoch-millisecond deadline, and its default of 0 means no lockout;
        // while the deadline lies in the future, the toast shows it formatted and nothing is sent.
        if (prefs.getLong("passwordTime", 0L) > System.currentTimeMillis()) {
            ToastUtils.show(
                this,
                "密码错误次数过多，等到：" + TimeUtils.format(prefs.getLong("passwordTime", 0L), "yyyy-MM-dd HH:mm:ss")
            )
            return
        }

        // 输入的验证
        val username = binding.username.text.toString()
        val password = binding.password.text.toString()
        val confirmPassword = binding.confirmPassword.text.toString()

        // Checked before the length, so a short mismatched pair reports the mismatch first.
        if (password != confirmPassword) {
            ToastUtils.show(this, "两次密码不一致")
            return
        }
        // Length counts UTF-16 chars; exactly 6 passes.
        if (password.length < 6) {
            ToastUtils.show(this, "密码长度不能小于6")
            return
        }
        // Whitespace-only names are rejected, but a non-blank name is sent as typed, without
        // trimming.
        if (username.isBlank()) {
            ToastUtils.show(this, "请输入用户名")
            return
        }
        // Only presence is checked here; whether the captcha is correct is decided by the server's
        // 511 response.
        if (binding.captcha.text.isNullOrBlank()) {
            ToastUtils.show(this, "请输入验证码")
            return
        }

        // 检查是否有隐私政策的批准
        if (!prefs.getBoolean("privacyPolicyAccepted", false)) {
            // 显示隐私政策对话框
            val dialog = MaterialDialog(this)
            val view =
                LayoutInflater.from(this)
                    .inflate(R.layout.dialog_privacy_policy, null)

            dialog.setContentView(view) // 设置自定义布局

            // 使用全局样式配置
            DialogUtils.fitWidth(dialog)

            // The !! throws if the inflated layout lacks btn_accept or btn_reject.
            val okButton = view.findViewById<Button>(
                R.id.btn_accept
            )!! // 获取按钮
            val cancelButton = view.findViewById<Button>(
                R.id.btn_reject
            )!! // 获取取消按钮

            // 确认按钮的点击事件
            okButton.setOnClickListener {
                dialog.dismiss() // 关闭对话框
                // 设置用户接受隐私政策
                prefs.edit().putBoolean("privacyPolicyAccepted", true).apply()
                // Username and password are the values captured before the dialog opened, while
                // the captcha text and key are read later inside registerUser.
                registerUser(username, password) // 提交注册信息
            }

            // 取消按钮的点击事件
            cancelButton.setOnClickListener {
                dialog.dismiss() // 关闭对话框
                // Rejecting the policy closes the whole screen, not just the dialog.
                finish()
            }

            // Since the dialog can't be cancelled, the two buttons are its only exits.
            dialog.setCancelable(false) // 设置对话框不可用返回键取消
            dialog.show()
            return
        }
        registerUser(username, password) // 已接受隐私政策，直接提交注册
    }

    /**
     * The button stays disabled for the whole request; the finally callback enables it again on
     * the main thread.
     */
    fun registerUser(username: String, password: String) {
        waitDialog.show()
        binding.register.isEnabled = false

        // The password is passed through encode with the username and CryptoKeys.loginKey before
        // serialization. captchaId comes from the tag set by showCaptcha and is null if no captcha
        // has loaded.
        execute {
            // 将注册信息转换为 Json 格式
            val registerInfo = GsonProvider.get().toJson(
                mapOf<String, String?>(
                    "userId" to username,
                    "password" to password.encode(
                        username,
                        CryptoKeys.loginKey
                    ),
                    "captchaId" to binding.ivCaptcha.tag?.toString(),
                    "captcha" to binding.captcha.text?.toString()
                )
            )
            // The stored token, or an empty string when none exists; headers is mutable because
            // the 403 path replaces its authorization entry.
            val token = AppDatabase.getInstance()
                .runtimeInfoDao
                .getByName("token")?.data
                .orEmpty()
            val headers = linkedMapOf("authorization" to token)

            var firstTry = true
            // firstTry is passed to AuthHelper for the base URL and for login; the callback given
            // to RetryUtil sets it to false, so attempts made after the callback runs pass false.
            val result: Result<String?>? = RetryUtil.retry(1, 500L, { firstTry = false }) {
                try {
                    val url = AuthHelper.getBaseUrl(firstTry) + "user/register"
                    // Null for an empty body, a failure for a transport or parse error, a success
                    // otherwise; getOrThrow below rethrows a stored failure so the catches handle
                    // it.
                    val response: Result<ResponseBody<String>>? = try {
                        val text = HttpClient.execute(HttpClientProvider.get()) {
                            url(url)
                            addHeaders(headers)
                            postJson(registerInfo)
                        }.body
                        if (text.isNullOrBlank()) {
                            null
                        } else {
                            val gson = GsonProvider.get()
                            runCatching {
                                gson.fromJson<Any>(
                                    text,
                                    object : TypeToken<ResponseBody<String>>() {}.type
                                ) as ResponseBody<String>
                            }.onFailure {
                                AppLog.error(text, it)
                            }
                        }
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                    // A null body, from an empty response, matches no code and falls to else,
                    // which returns a failure with 未知网络问题.
                    val body = response?.getOrThrow()
                    when {
                        body?.code == 200 -> Result.success<String?>(body?.data)
                        // Thrown rather than returned so the catch below can log in and resend
                        // once.
                        body?.code == 403 -> throw NoLoginException()
                        // Thrown inside the try, so unless it is one of the four network types it
                        // reaches the last catch and returns as a failed Result that still carries
                        // the CaptchaException.
                        body?.code == 511 -> throw CaptchaException(body?.message ?: "验证码错误")
                        else -> {
                            AppLog.warn("${body?.code} ${body?.message}")
                            Result.failure<String?>(NoStackTraceException(body?.message ?: "未知网络问题"))
                        }
                    }
                } catch (e: NoLoginException) {
                    // 未登录时先登录，再带着授权头重新请求
                    val pair = AuthHelper.login(firstTry)
                        ?: return@retry Result.failure<String?>(Exception("登录失败"))
                    val url = pair.first + "user/register"
                    // Writing into the shared headers map means any later retry attempt also sends
                    // the new token.
                    headers["authorization"] = pair.second
                    val response: Result<ResponseBody<String>>? = try {
                        val text = HttpClient.execute(HttpClientProvider.get()) {
                            url(url)
                            addHeaders(headers)
                            postJson(registerInfo)
                        }.body
                        if (text.isNullOrBlank()) {
                            null
                        } else {
                            val gson = GsonProvider.get()
                            runCatching {
                                gson.fromJson<Any>(
                                    text,
                                    object : TypeToken<ResponseBody<String>>() {}.type
                                ) as ResponseBody<String>
                            }.onFailure {
                                AppLog.error(text, it)
                            }
                        }
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                    val body = response?.getOrThrow()
                    when {
                        body?.code == 200 -> Result.success<String?>(body?.data)
                        // Exceptions thrown in this catch block, a second 403 among them, aren't
                        // caught by the sibling catch below and propagate straight to RetryUtil.
                        body?.code == 403 -> throw NoLoginException()
                        body?.code == 511 -> throw CaptchaException(body?.message ?: "验证码错误")
                        else -> {
                            AppLog.warn("${body?.code} ${body?.message}")
                            Result.failure<String?>(NoStackTraceException(body?.message ?: "未知网络问题"))
                        }
                    }
                } catch (e: Exception) {
                    // 网络层错误交给重试处理
                    if (e is CertPathValidatorException || e is UnknownHostException ||
                        e is SSLHandshakeException || e is StreamResetException
                    ) {
                        // These four network types are rethrown to RetryUtil; every other
                        // exception is logged and returned as a failed Result without a throw.
                        throw e
                    }
                    AppLog.error(null, e)
                    Result.failure<String?>(e)
                }
            }

            // Every failure toasts its message; a CaptchaException also reloads the captcha so the
            // user gets a fresh key for the next try.
            result?.onFailure { throwable ->
                if (throwable is CaptchaException) {
                    MainThread.post {
                        showCaptcha()
                    }
                }
                MainThread.post {
                    ToastUtils.show(
                        this@RegisterActivity,
                        throwable.localizedMessage ?: "未知错误"
                    )
                }
                // Returning here skips the success toast and finish, but the finally callback
                // still restores the dialog and button.
                return@execute
            }
            // A success with null data gets no toast; only the captcha is refreshed.
            val data = result?.getOrNull()
            if (data == null) {
                MainThread.post {
                    showCaptcha()
                }
                return@execute
            }
            // On success the screen closes right after the toast.
            ToastUtils.show(this@RegisterActivity, "注册成功")
            finish()
        }.finallyCallback = CoroutineRunner.Callback {
            MainThread.post {
                waitDialog.dismiss() // 隐藏进度对话框
                binding.register.isEnabled = true
            }
        }
    }

    /**
     * Fetches a new captcha key and image; called on create, on a tap on the image, and after
     * failed registrations.
     */
    fun showCaptcha() {
        execute {
            val params = mapOf("isCheck" to "true")

            var firstTry = true
            // 3 is passed as RetryUtil's first argument here, against 1 in registerUser.
            val result: Result<Map<String, Any>?>? = RetryUtil.retry(3, 500L, { firstTry = false }) {
                try {
                    val url = AuthHelper.getBaseUrl(firstTry) + "auth/captcha"
                    val response: Result<ResponseBody<Map<String, Any>>>? = try {
                        val text = HttpClient.execute(HttpClientProvider.get()) {
                            get(url, params)
                        }.body
                        if (text.isNullOrBlank()) {
                            null
                        } else {
                            val gson = GsonProvider.get()
                            runCatching {
                                gson.fromJson<Any>(
                                    text,
                                    object : TypeToken<ResponseBody<Map<String, Any>>>() {}.type
                                ) as ResponseBody<Map<String, Any>>
                            }.onFailure {
                                AppLog.error(text, it)
                            }
                        }
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                    val body = response?.getOrThrow()
                    when {
                        body?.code == 200 -> Result.success<Map<String, Any>?>(body?.data)
                        body?.code == 403 -> throw NoLoginException()
                        body?.code == 511 -> throw CaptchaException(body?.message ?: "验证码错误")
                        else -> {
                            AppLog.warn("${body?.code} ${body?.message}")
                            Result.failure<Map<String, Any>?>(NoStackTraceException(body?.message ?: "未知网络问题"))
                        }
                    }
                } catch (e: NoLoginException) {
                    // 未登录时先登录，再带着授权头重新请求
                    val pair = AuthHelper.login(firstTry)
                        ?: return@retry Result.failure<Map<String, Any>?>(Exception("登录失败"))
                    val url = pair.first + "auth/captcha"
                    // Unlike registerUser, this path builds a new map holding only the fresh
                    // token, and the first attempt sends no authorization header.
                    val loginHeaders: MutableMap<String, String> = LinkedHashMap()
                    loginHeaders["authorization"] = pair.second
                    val response: Result<ResponseBody<Map<String, Any>>>? = try {
                        val text = HttpClient.execute(HttpClientProvider.get()) {
                            get(url, params)
                            addHeaders(loginHeaders)
                        }.body
                        if (text.isNullOrBlank()) {
                            null
                        } else {
                            val gson = GsonProvider.get()
                            runCatching {
                                gson.fromJson<Any>(
                                    text,
                                    object : TypeToken<ResponseBody<Map<String, Any>>>() {}.type
                                ) as ResponseBody<Map<String, Any>>
                            }.onFailure {
                                AppLog.error(text, it)
                            }
                        }
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                    val body = response?.getOrThrow()
                    when {
                        body?.code == 200 -> Result.success<Map<String, Any>?>(body?.data)
                        body?.code == 403 -> throw NoLoginException()
                        body?.code == 511 -> throw CaptchaException(body?.message ?: "验证码错误")
                        else -> {
                            AppLog.warn("${body?.code} ${body?.message}")
                            Result.failure<Map<String, Any>?>(NoStackTraceException(body?.message ?: "未知网络问题"))
                        }
                    }
                } catch (e: Exception) {
                    // 网络层错误交给重试处理
                    if (e is CertPathValidatorException || e is UnknownHostException ||
                        e is SSLHandshakeException || e is StreamResetException
                    ) {
                        throw e
                    }
                    AppLog.error(null, e)
                    Result.failure<Map<String, Any>?>(e)
                }
            }

            // Every failure, including a parsed non-200 code, collapses to null and one generic
            // toast; the cause only reaches the log.
            val data = result?.getOrNull()
            if (data == null) {
                ToastUtils.show(this@RegisterActivity, "获取验证码失败")
                return@execute
            }
            MainThread.post {
                // 成功时更新验证码
                binding.ivCaptcha.tag = data["key"]
                binding.ivCaptcha.setImageBitmap(captchaBitmap(data))
            }
        }
    }

    companion object {
        const val DEFAULT_CODE = 0x0000
    }

}
