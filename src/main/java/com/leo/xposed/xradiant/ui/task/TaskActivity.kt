package com.leo.xposed.xradiant.ui.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ResponseBody
import com.leo.xposed.xradiant.data.dto.TaskCallback
import com.leo.xposed.xradiant.data.entities.Task
import com.leo.xposed.xradiant.databinding.ActivityTaskBinding
import com.leo.xposed.xradiant.exception.CaptchaException
import com.leo.xposed.xradiant.exception.NoLoginException
import com.leo.xposed.xradiant.exception.NoStackTraceException
import com.leo.xposed.xradiant.help.http.HttpClient
import com.leo.xposed.xradiant.help.http.addHeaders
import com.leo.xposed.xradiant.help.http.delete
import com.leo.xposed.xradiant.help.http.postJson
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import com.leo.xposed.xradiant.ui.base.BaseActivity
import com.leo.xposed.xradiant.utils.RetryUtil
import kotlinx.coroutines.launch
import okhttp3.internal.http2.StreamResetException
import unnamed.AppLog
import unnamed.GsonProvider
import unnamed.HttpClientProvider
import unnamed.ScrollableTabHelper
import unnamed.ToastUtils
import unnamed.getRuntimeInfo
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLHandshakeException
import unnamed.runOnMain

class TaskActivity : BaseActivity<ActivityTaskBinding>() {
    var taskId: String? = null
    private val scopeNames =
        listOf("app", "user", "Foundation", "Foundationscript", "script", "userscript")
    private val statusOptions = listOf(0 to "未审核", 1 to "已审核", 2 to "已停用")
    private val scopeAdapter by lazy {
        ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            scopeNames
        )
    }
    private val statusAdapter by lazy {
        ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            statusOptions.map { it.second })
    }
    private val methodAdapter by lazy {
        ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            mutableListOf<String>()
        )
    }
    private val responseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            binding.result.text = intent.getStringExtra("result")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.appBar.setLiftable(true)
        val toolbar = binding.toolbar
        val clickView = binding.clickView
        setupToolbar(toolbar, clickView, "任务详情", -1)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        binding.post.setOnClickListener {
            methodAdapter.filter.filter(null)
        }

        binding.submitTask.setOnClickListener {
            lifecycleScope.launch {
                submit()
            }
        }

        binding.deleteTask.setOnClickListener {
            lifecycleScope.launch {
                val id = taskId ?: return@launch
                val params = mapOf("id" to id)
                var useCache = true
                val token = getRuntimeInfo("token")?.data ?: ""
                val headers = linkedMapOf("authorization" to token)
                val deleteResult = RetryUtil.retry(3, 500L, { useCache = false }) {
                    try {
                        val requestUrl = AuthHelper.getBaseUrl(useCache) + "task/delete"
                        val response: Result<ResponseBody<String>>? = try {
                            val text = HttpClient.execute(HttpClientProvider.get()) {
                                url(requestUrl)
                                addHeaders(headers)
                                delete(params)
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
                                }.onFailure { AppLog.error(text, it) }
                            }
                        } catch (e: Throwable) {
                            Result.failure(e)
                        }
                        val body = response?.getOrThrow()
                        val code = body?.code
                        return@retry when {
                            code == 200 -> Result.success(body!!.data)
                            code == 403 -> throw NoLoginException()
                            code == 511 -> throw CaptchaException(body!!.message ?: "验证码错误")
                            else -> {
                                AppLog.info("${body?.code} ${body?.message}")
                                Result.failure<String?>(
                                    NoStackTraceException(body?.message ?: "未知网络问题")
                                )
                            }
                        }
                    } catch (e: NoLoginException) {
                        // not logged in: log in below and send the request again
                    } catch (e: Exception) {
                        if (e is CertPathValidatorException || e is UnknownHostException
                            || e is SSLHandshakeException || e is StreamResetException
                        ) {
                            throw e
                        }
                        AppLog.error(null, e)
                        return@retry Result.failure<String?>(e)
                    }
                    val login = AuthHelper.login(useCache)
                        ?: throw NoStackTraceException("登录失败")
                    headers["authorization"] = login.second
                    val loginUrl = login.first + "task/delete"
                    val response: Result<ResponseBody<String>>? = try {
                        val text = HttpClient.execute(HttpClientProvider.get()) {
                            url(loginUrl)
                            addHeaders(headers)
                            delete(params)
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
                            }.onFailure { AppLog.error(text, it) }
                        }
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                    val body = response?.getOrThrow()
                    val code = body?.code
                    when {
                        code == 200 -> Result.success(body!!.data)
                        code == 403 -> throw NoLoginException()
                        code == 511 -> throw CaptchaException(body!!.message ?: "验证码错误")
                        else -> {
                            AppLog.info("${body?.code} ${body?.message}")
                            Result.failure<String?>(
                                NoStackTraceException(body?.message ?: "未知网络问题")
                            )
                        }
                    }
                }
                if (deleteResult != null) {
                    val deleted = deleteResult.onFailure { exception ->
                        ToastUtils.show(this@TaskActivity, "删除失败：" + exception.message)
                    }.getOrNull()
                    if (deleted != null) {
                        ToastUtils.show(this@TaskActivity, "删除成功")
                    }
                }
                runOnMain { finish() }
            }
        }


        ScrollableTabHelper(binding.scrollView).apply {
            bindScrollTo()
            setupScrollSyncWithDragLock()
        }

        val onTitleClick = View.OnClickListener {
            binding.name.post {
                binding.name.requestLayout()
                binding.name.requestFocus()
            }
        }
        clickView.setOnClickListener(onTitleClick)
        toolbar.setOnClickListener(onTitleClick)

        binding.type.setAdapter(scopeAdapter)
        binding.state.setAdapter(statusAdapter)

        binding.root.viewTreeObserver.addOnGlobalLayoutListener(
            ViewTreeObserver.OnGlobalLayoutListener {
                val visibleHeight = Rect().run {
                    binding.root.getWindowVisibleDisplayFrame(this)
                    height()
                }
                val screenHeight = binding.root.rootView.height
                val keypadHeight = screenHeight - visibleHeight

                val isKeyboardShowing = keypadHeight > screenHeight * 0.15f
                // new layout params lay the screen out again: set them only when the keyboard state changed
                if ((binding.dataContainer.layoutParams as LinearLayout.LayoutParams).weight == (if (isKeyboardShowing) 0.0001f else 1f)) return@OnGlobalLayoutListener
                binding.apply {
                    dataContainer.updateLayoutParams<LinearLayout.LayoutParams> {
                        weight = if (isKeyboardShowing) 0.0001f else 1f
                    }

                    bottomContainer.updateLayoutParams<LinearLayout.LayoutParams> {
                        weight = if (isKeyboardShowing) 1f else 0.7f
                    }
                }
            }
        )

        // 初始化时注册广播
        val filter = IntentFilter("com.example.xposed.XRadiant.ACTION_GET_RESPONSE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                responseReceiver,
                filter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(responseReceiver, filter)
        }

        execute {
            val id = intent.getStringExtra("taskId")
            if (id.isNullOrEmpty()) {
                return@execute
            }
            val json = GsonProvider.get().toJson(mapOf("ids" to listOf(id)))
            val token = getRuntimeInfo("token")?.data ?: ""
            val headers = linkedMapOf("authorization" to token)
            var useCache = true
            val listResult = RetryUtil.retry(1, 500L, { useCache = false }) {
                try {
                    val requestUrl = AuthHelper.getBaseUrl(useCache) + "task/list"
                    val response: Result<ResponseBody<List<Task>>>? = try {
                        val text = HttpClient.execute(HttpClientProvider.get()) {
                            url(requestUrl)
                            addHeaders(headers)
                            postJson(json)
                        }.body
                        if (text.isNullOrBlank()) {
                            null
                        } else {
                            val gson = GsonProvider.get()
                            runCatching {
                                gson.fromJson<Any>(
                                    text,
                                    object : TypeToken<ResponseBody<List<Task>>>() {}.type
                                ) as ResponseBody<List<Task>>
                            }.onFailure { AppLog.error(text, it) }
                        }
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                    val body = response?.getOrThrow()
                    val code = body?.code
                    return@retry when {
                        code == 200 -> Result.success(body!!.data as List<Task>)
                        code == 403 -> throw NoLoginException()
                        code == 511 -> throw CaptchaException(body!!.message ?: "验证码错误")
                        else -> {
                            AppLog.info("${body?.code} ${body?.message}")
                            Result.failure<List<Task>>(
                                NoStackTraceException(body?.message ?: "未知网络问题")
                            )
                        }
                    }
                } catch (e: NoLoginException) {
                    // not logged in: log in below and send the request again
                } catch (e: Exception) {
                    if (e is CertPathValidatorException || e is UnknownHostException
                        || e is SSLHandshakeException || e is StreamResetException
                    ) {
                        throw e
                    }
                    AppLog.error(null, e)
                    return@retry Result.failure<List<Task>>(e)
                }
                val login = AuthHelper.login(useCache)
                    ?: return@retry Result.failure<List<Task>>(NoStackTraceException("登录失败"))
                headers["authorization"] = login.second
                val loginUrl = login.first + "task/list"
                val response: Result<ResponseBody<List<Task>>>? = try {
                    val text = HttpClient.execute(HttpClientProvider.get()) {
                        url(loginUrl)
                        addHeaders(headers)
                        postJson(json)
                    }.body
                    if (text.isNullOrBlank()) {
                        null
                    } else {
                        val gson = GsonProvider.get()
                        runCatching {
                            gson.fromJson<Any>(
                                text,
                                object : TypeToken<ResponseBody<List<Task>>>() {}.type
                            ) as ResponseBody<List<Task>>
                        }.onFailure { AppLog.error(text, it) }
                    }
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                val body = response?.getOrThrow()
                val code = body?.code
                when {
                    code == 200 -> Result.success(body!!.data as List<Task>)
                    code == 403 -> throw NoLoginException()
                    code == 511 -> throw CaptchaException(body!!.message ?: "验证码错误")
                    else -> {
                        AppLog.info("${body?.code} ${body?.message}")
                        Result.failure<List<Task>>(
                            NoStackTraceException(body?.message ?: "未知网络问题")
                        )
                    }
                }
            }
            val task = listResult?.getOrNull()?.firstOrNull() ?: return@execute
            runOnMain {
                taskId = task.id
                binding.name.setText(task.name)
                binding.exeCount.setText(task.exeCount.toString())
                binding.type.setText(task.type, false)
                binding.state.setText(statusOptions.firstOrNull { it.first == task.state }?.second, false)
                binding.cron.setText(task.cron)
                binding.description.setText(task.description)
                binding.callback.setText(task.callback?.let { GsonProvider.get().toJson(it) })
                binding.method.setText(task.taskLogic)
                binding.data.setText(task.taskMethodParam)
                binding.result.text = task.taskResult
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 解除广播注册
        unregisterReceiver(responseReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun checkDataAndMethod(): Pair<String, String>? {
        val data = binding.data.text.toString()
        val method = binding.method.text.toString()
        if (data.isEmpty() || method.isEmpty()) {
            ToastUtils.show(this, R.string.data_and_method_cannot_be_empty)
            return null
        }
        return data to method
    }

    suspend fun submit() {
        var valid = true
        runOnMain { valid = checkDataAndMethod() != null }
        if (!valid) {
            return
        }
        val id = taskId ?: ""
        val data = binding.data.text.toString()
        val resultText = binding.result.text.toString()
        val method = binding.method.text.toString()
        val name = binding.name.text.toString()
        // A blank or out-of-range count falls back to 1, as on the submit sheet.
        val exeCount = binding.exeCount.text.toString().toIntOrNull() ?: 1
        val cron = binding.cron.text.toString()
        val status = statusOptions.first { it.second == binding.state.text.toString() }.first
        val type = binding.type.text?.toString()
        val gson = GsonProvider.get()
        val callbackJson = binding.callback.text.toString()
        val callback = runCatching {
            gson.fromJson<TaskCallback?>(callbackJson, object : TypeToken<TaskCallback>() {}.type)
        }.onFailure { AppLog.error(callbackJson, it) }.getOrElse {
            // A malformed callback is not dropped silently: the screen stays open for a fix.
            ToastUtils.show(this, "回调解析失败：" + it.message)
            return
        }
        val description = binding.description.text.toString()
        val task = Task(
            id, name, description, method, data, exeCount, resultText, status, cron, callback,
            type = type
        )
        val json = GsonProvider.get().toJson(task)
        val token = getRuntimeInfo("token")?.data ?: ""
        val headers = linkedMapOf("authorization" to token)
        var useCache = true
        val result = RetryUtil.retry(1, 500L, { useCache = false }) {
            try {
                val requestUrl = AuthHelper.getBaseUrl(useCache) + "task/add"
                val response: Result<ResponseBody<Int>>? = try {
                    val text = HttpClient.execute(HttpClientProvider.get()) {
                        url(requestUrl)
                        addHeaders(headers)
                        postJson(json)
                    }.body
                    if (text.isNullOrBlank()) {
                        null
                    } else {
                        val responseGson = GsonProvider.get()
                        runCatching {
                            responseGson.fromJson<Any>(
                                text,
                                object : TypeToken<ResponseBody<Int>>() {}.type
                            ) as ResponseBody<Int>
                        }.onFailure { AppLog.error(text, it) }
                    }
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                val body = response?.getOrThrow()
                val code = body?.code
                return@retry when {
                    code == 200 -> Result.success(body!!.data)
                    code == 403 -> throw NoLoginException()
                    code == 511 -> throw CaptchaException(body!!.message ?: "验证码错误")
                    else -> {
                        AppLog.info("${body?.code} ${body?.message}")
                        Result.failure<Int?>(
                            NoStackTraceException(body?.message ?: "未知网络问题")
                        )
                    }
                }
            } catch (e: NoLoginException) {
                // not logged in: log in below and send the request again
            } catch (e: Exception) {
                if (e is CertPathValidatorException || e is UnknownHostException
                    || e is SSLHandshakeException || e is StreamResetException
                ) {
                    throw e
                }
                AppLog.error(null, e)
                return@retry Result.failure<Int?>(e)
            }
            val login = AuthHelper.login(useCache)
                ?: return@retry Result.failure<Int?>(NoStackTraceException("登录失败"))
            headers["authorization"] = login.second
            val loginUrl = login.first + "task/add"
            val response: Result<ResponseBody<Int>>? = try {
                val text = HttpClient.execute(HttpClientProvider.get()) {
                    url(loginUrl)
                    addHeaders(headers)
                    postJson(json)
                }.body
                if (text.isNullOrBlank()) {
                    null
                } else {
                    val responseGson = GsonProvider.get()
                    runCatching {
                        responseGson.fromJson<Any>(
                            text,
                            object : TypeToken<ResponseBody<Int>>() {}.type
                        ) as ResponseBody<Int>
                    }.onFailure { AppLog.error(text, it) }
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
            val body = response?.getOrThrow()
            val code = body?.code
            when {
                code == 200 -> Result.success(body!!.data)
                code == 403 -> throw NoLoginException()
                code == 511 -> throw CaptchaException(body!!.message ?: "验证码错误")
                else -> {
                    AppLog.info("${body?.code} ${body?.message}")
                    Result.failure<Int?>(
                        NoStackTraceException(body?.message ?: "未知网络问题")
                    )
                }
            }
        }
        if (result != null) {
            val newId = result.onFailure {
                ToastUtils.show(this, "提交失败：" + it.message)
            }.getOrNull()
            // Only a stored task closes the screen; on a failure the input stays for another try.
            if (newId != null) {
                runOnMain { setResult(RESULT_OK); finish() }
            }
        }
    }

}
