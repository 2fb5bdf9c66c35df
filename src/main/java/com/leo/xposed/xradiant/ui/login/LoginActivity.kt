/*
 * Runs the login screen. Edits to the form go to LoginViewModel for checking, and the form state
 * it sends back turns the login button on or off. Each login result is passed to
 * LoginActivityInitJob, which calls back into save. Startup data loads only after storage
 * permission is granted. Before a request is sent, login() checks a one-second click debounce, a
 * stored lockout time and privacy-policy consent. After a successful login, save stores the token,
 * syncs data, rolls older statistics up into monthly rows and closes the screen with RESULT_OK.
 */
package com.leo.xposed.xradiant.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.sqlite.db.SupportSQLiteDatabase
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.constant.AliPayConstNative
import com.leo.xposed.xradiant.data.dto.LoggedInUser
import com.leo.xposed.xradiant.data.dto.LoginInfoDto
import com.leo.xposed.xradiant.data.entities.RuntimeInfo
import com.leo.xposed.xradiant.data.entities.TaskRecord
import com.leo.xposed.xradiant.databinding.ActivityLoginBinding
import com.leo.xposed.xradiant.ui.base.BaseActivity
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import java.time.ZoneOffset
import rikka.material.app.MaterialDialog
import unnamed.AppContext
import unnamed.AppDatabase
import unnamed.AppLog
import unnamed.AppPreferences
import unnamed.CryptoKeys
import unnamed.DataInit
import unnamed.DialogUtils
import unnamed.PermissionRequest
import unnamed.Permissions
import unnamed.TimeUtils
import unnamed.ToastUtils
import unnamed.afterTextChanged
import unnamed.encode
import unnamed.parseDateTime
import unnamed.runOnMain
import com.absinthe.libraries.utils.R as UtilsR

class LoginActivity : BaseActivity<ActivityLoginBinding>() {
    /**
     * Set in onCreate before any observer or listener that calls into it is registered.
     */
    lateinit var loginViewModel: LoginViewModel
    /**
     * Name of the task record written after each successful save; LoginActivityRecordDefFetch
     * looks for it to tell whether a login already happened today.
     */
    val recordName = "用户登录Login"
    /**
     * Created on the first login attempt; LoginActivityInitJob dismisses it when the result has
     * been handled.
     */
    val waitDialog by lazy { WaitDialog(this) }

    companion object {
        const val initialFlag = 0
    }
    /**
     * Encoded password restored from the database by LoginActivityInitialDataLoader; login()
     * compares the field text with it so a restored password is not encoded a second time.
     */
    var password: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val usernameEdit = binding.username
        val passwordEdit = binding.password
        val loginButton = binding.login
        loginViewModel = ViewModelProvider(this, LoginViewModelFactory()).get(LoginViewModel::class.java)
        loginViewModel.loginFormState.observe(this) { state ->
            loginButton.isEnabled = state.isDataValid
            state.usernameError?.let { usernameEdit.error = getString(it) }
            state.passwordError?.let { passwordEdit.error = getString(it) }
        }
        // Every result is handled on a background job, which also turns the button back on and
        // dismisses the wait dialog.
        loginViewModel.loginResult.observe(this) { result ->
            execute { LoginActivityInitJob(result, this@LoginActivity, loginButton)() }
        }
        // Both fields re-check the pair on every change, so the button state always matches what
        // is currently typed.
        usernameEdit.afterTextChanged {
            loginViewModel.loginDataChanged(usernameEdit.text.toString(), passwordEdit.text.toString())
        }
        passwordEdit.afterTextChanged {
            loginViewModel.loginDataChanged(usernameEdit.text.toString(), passwordEdit.text.toString())
        }
        passwordEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login()
            }
            // Returning false leaves the keyboard's default handling of the action in place after
            // login has been started.
            false
        }
        loginButton.setOnClickListener { login() }
        // Tapping the captcha image fetches a new captcha.
        binding.ivCaptcha.setOnClickListener { showCaptcha() }
        binding.register.setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)) }

        // 获得文件读写权限后再加载初始数据
        val permissionsRequest = PermissionRequest(1)
        permissionsRequest.addPermissions(*Permissions.STORAGE)
        permissionsRequest.rationale(R.string.file_read_and_write_permissions_not_obtained)
        // initData is called only from the grant callback, so no stored data is read until storage
        // permission is granted.
        permissionsRequest.onGranted { LoginActivityOnCreateFunction(this@LoginActivity)() }
        permissionsRequest.request()
    }

    // 初始化数据 行为记录、运行时数据、用户信息
    fun initData() = run {
        val currentBinding = binding
        // When the "from" extra is true, the loader does not close the screen even if a login
        // already happened today.
        val from = intent.getBooleanExtra("from", false)
        execute { LoginActivityInitialDataLoader(from, this@LoginActivity, currentBinding)() }
    }

    fun showCaptcha() {
        val currentBinding = binding
        execute { LoginActivityCaptchaLoader(currentBinding)() }
    }

    fun login() {
        // 防抖点击：1 秒内的重复点击直接忽略
        val loginButton = binding.login
        val currentTimeMillis = System.currentTimeMillis()
        // The last accepted tap time is kept as a view tag, and a tap within 1000 ms of it is
        // dropped without updating the tag. For taps at 0, 600 and 1100 ms, the 600 ms tap is
        // ignored and the 1100 ms tap is accepted.
        val lastClickTime = loginButton.getTag(UtilsR.id.last_click_time)
        val isFastClick: Boolean
        if (lastClickTime == null) {
            loginButton.setTag(UtilsR.id.last_click_time, currentTimeMillis)
            isFastClick = false
        } else {
            isFastClick = currentTimeMillis - (lastClickTime as Long) < 1000L
            if (!isFastClick) {
                loginButton.setTag(UtilsR.id.last_click_time, currentTimeMillis)
            }
        }
        if (isFastClick) return

        // 仍在锁定时间内则不允许登录
        val lastTime = AppPreferences.prefs.getLong("passwordTime", 0L)
        // passwordTime is an epoch-millisecond time that lies in the future while login is locked;
        // the default of 0 means no lock.
        if (lastTime > System.currentTimeMillis()) {
            ToastUtils.show(this, "验证码错误，等到：" + TimeUtils.format(lastTime, "yyyy-MM-dd HH:mm:ss"))
            return
        }

        // 检查隐私政策是否已同意，未同意则弹出对话框
        if (!AppPreferences.prefs.getBoolean("privacyPolicyAccepted", false)) {
            val privacyDialog = MaterialDialog(this)
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_policy, null)
            privacyDialog.setContentView(view)
            DialogUtils.fitWidth(privacyDialog)

            val btnAccept: Button = view.findViewById(R.id.btn_accept)!!
            val btnReject: Button = view.findViewById(R.id.btn_reject)!!

            // 点击同意按钮，记录同意状态，并重新调用 login()
            btnAccept.setOnClickListener {
                AppPreferences.prefs.edit().putBoolean("privacyPolicyAccepted", true).apply()
                privacyDialog.dismiss()
                login()
            }

            // 点击不同意按钮，关闭对话框
            btnReject.setOnClickListener {
                privacyDialog.dismiss()
            }

            // The dialog cannot be cancelled, so it closes only through the accept or reject
            // button.
            privacyDialog.setCancelable(false)
            privacyDialog.show()
            return
        }
        // 显示等待对话框
        waitDialog.setText("登录中").show()
        // The button stays disabled until LoginActivityInitJob turns it back on after the result
        // is handled.
        loginButton.isEnabled = false

        val username = binding.username.text.toString()
        var password = binding.password.text.toString()

        // 对密码进行加密处理
        if (password != this.password) {
            password = password.encode(username, CryptoKeys.loginKey)
        }

        // 获取验证码信息
        val verificationCode = binding.captcha.text?.toString()
        // The captcha key is the tag set by LoginActivityCaptchaLoader, and it is null if no
        // captcha has loaded.
        val captcha = binding.ivCaptcha.tag?.toString()

        // 调用登录方法
        loginViewModel.login(LoginInfoDto(username, password, verificationCode, captcha))
    }

    suspend fun save(user: LoggedInUser?) {
        // A successful result with no user saves nothing and leaves the screen open.
        if (user == null) return

        val database = AppDatabase.getInstance().openHelper.writableDatabase

        // 保存 token
        RuntimeInfo.saveToken(user.token, user.urIds)
        val dataInit = DataInit(database)
        // Waits for DataInit to be ready before syncing, and both steps finish before the
        // statistics rollup runs.
        DataInit.awaitReady()
        DataInit.sync(false)

        // 按月汇总统计
        recordEveryMonthStatistics(AppDatabase.getInstance().openHelper.writableDatabase)

        // 结果只用于记录异常
        runCatching { dataInit.javaClass }.exceptionOrNull()?.let { AppLog.error(null, it) }
        // Any failure while loading the native library is discarded.
        runCatching { AliPayConstNative.loadLibrary(AppContext.get()) }

        // 密码更新逻辑
        val userPassword = user.userInfo?.password ?: ""
        // Only a reply with userInfo touches the stored user: updatePwd returns the number of
        // updated rows, and 0 means no row for this userId, so the user is inserted.
        if (user.userInfo != null && AppDatabase.getInstance().userDao.updatePwd(user.userId, userPassword) == 0) {
            AppDatabase.getInstance().userDao.insert(user.userInfo!!)
        }
        // 保存登录记录
        TaskRecord(name = recordName).save()

        // Setting the result and finishing run on the main thread because save runs on a
        // background job.
        runOnMain {
            setResult(RESULT_OK)
            finish()
        }
    }

    // 记录每月统计数据
    private fun recordEveryMonthStatistics(database: SupportSQLiteDatabase) {
        // The rollup runs at most once per month: after it has run, a processStatisticsData record
        // for the month makes this return early.
        val existingRecord =
            AppDatabase.getInstance().taskRecordDao.hasMonth("processStatisticsData")
        if (existingRecord) return

        // 使用原始 SQL 查询按月统计数据并插入或替换
        database.beginTransactionNonExclusive()
        try {
            // Sums the unsummarised (state 0) rows from before the start of the current month,
            // grouped by the user ids, the type and the local month, with the month written as
            // YYYY-MM-01.
            val query = "SELECT SUM(energy) as totalEnergy,COUNT(*) as totalCount,uUserId,type,userId,\n                                       strftime('%Y-%m-01', time / 1000, 'unixepoch', 'localtime') as month\n                                FROM statistics\n                                WHERE time < strftime('%s', 'now', 'start of month') * 1000 and state=0\n                                GROUP BY uUserId, type, userId,month;"

            val cursor = database.query(query)
            while (cursor.moveToNext()) {
                val totalEnergy =
                    cursor.getLong(cursor.getColumnIndexOrThrow("totalEnergy"))
                val totalCount =
                    cursor.getInt(cursor.getColumnIndexOrThrow("totalCount"))
                val uUserId =
                    cursor.getString(cursor.getColumnIndexOrThrow("uUserId"))
                val type =
                    cursor.getInt(cursor.getColumnIndexOrThrow("type"))
                val userId =
                    cursor.getString(cursor.getColumnIndexOrThrow("userId"))
                val month =
                    cursor.getString(cursor.getColumnIndexOrThrow("month"))
                // The month start is turned into epoch milliseconds at a fixed +08:00 offset and
                // written back as a summary row with state 1.
                val milliseconds = parseDateTime(month)!!.toInstant(
                    ZoneOffset.of("+8")
                ).toEpochMilli()
                database.execSQL(
                    "INSERT OR REPLACE INTO statistics (time, energy, type, userId, uUserId, state) VALUES (?, ?, ?, ?, ?,1)",
                    arrayOf(milliseconds, totalEnergy, type, userId, uUserId)
                )
            }
            cursor.close()

            // 删除本月之前未汇总的数据
            database.execSQL(
                "DELETE FROM statistics WHERE time < strftime('%s', 'now', 'start of month') * 1000 and state=0"
            )

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        // 保存 processStatisticsData 记录
        TaskRecord(name = "processStatisticsData").save()
    }
}
