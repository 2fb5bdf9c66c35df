/*
 * Bottom sheet form that builds a Task from the fields the user types (name, run count, cron,
 * callback JSON, description) and the method, data and result read from the fragment arguments,
 * then posts it as JSON through postTask. Pressing the button makes the sheet non-cancelable and
 * launches submitThenAllowCancel in lifecycleScope; that calls submit and then lets the user
 * dismiss the sheet again. submit reads every field through FragmentView, where each input is a
 * TextInputLayoutView. If the post gives back a non-null value, the sheet closes on the main
 * thread. If the post fails, a toast is shown and the sheet stays open.
 */
package com.leo.xposed.xradiant.ui.task

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.absinthe.libraries.utils.base.BaseBottomSheetViewDialogFragment
import com.absinthe.libraries.utils.view.BottomSheetHeaderView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.entities.Task
import com.leo.xposed.xradiant.data.dto.TaskCallback
import com.leo.xposed.xradiant.utils.RetryUtil
import kotlinx.coroutines.launch
import unnamed.AppLog
import unnamed.DimensionUtil
import unnamed.GsonProvider
import unnamed.ToastUtils
import unnamed.getRuntimeInfo
import unnamed.runOnMain

class SubmitTaskFragment : BaseBottomSheetViewDialogFragment<SubmitTaskFragment.FragmentView>() {

  val lazyDelegate = lazy {
    FragmentView(requireContext())
  }

  override fun getHeaderView(): BottomSheetHeaderView = root.header

  override fun init() {
    // The sheet's peek height is capped at 80% of the available height.
    maxPeekHeightPercentage = 0.8f
    root.btOk.setOnClickListener {
      // Blocks dismissal while the request runs; submitThenAllowCancel makes it cancelable again once
      // submit returns.
      isCancelable = false
      lifecycleScope.launch {
        submitThenAllowCancel()
      }
    }
  }

  override fun initRootView(): FragmentView {
    return FragmentView(requireContext())
  }

  suspend fun submit() {
    val view = root
    // All three arguments default to an empty string when the key is missing; only method is also
    // forced non-null.
    val result = arguments?.getString("result", "")
    val method = arguments?.getString("method", "") ?: ""
    val data = arguments?.getString("data", "")
    var isValid = true

    // Validated on the UI thread; clears isValid when the task source is incomplete
    runOnMain {
      if (method.isEmpty() || data.isNullOrEmpty()) {
        isValid = false
      }
    }

    // An empty method or empty data stops here, before any field is read or any request is sent.
    if (!isValid) {
      return
    }

    val name = view.name.getText()
    // Empty or non-numeric input falls back to 1, so "3" gives 3 and "" or "x" gives 1.
    val exeCount = view.exeCount.getText()?.toIntOrNull() ?: 1
    val cron = view.cron.getText()
    val callbackJson = view.callback.getText()
    val gson = GsonProvider.get()
    // A null field throws inside runCatching, so it is handled the same way as malformed JSON.
    val callbackResult = runCatching {
      gson.fromJson<TaskCallback>(
        callbackJson ?: throw JsonSyntaxException("解析字符串为空"),
        object : TypeToken<TaskCallback>() {}.type
      )
    }
    callbackResult.exceptionOrNull()?.let {
      AppLog.error(callbackJson, it)
    }
    // When parsing fails, the error is logged and the task is still sent, with a null callback.
    val callback = callbackResult.getOrNull()
    val desc = view.description.getText()

    val task = Task(
      name = name,
      description = desc,
      taskLogic = method,
      taskMethodParam = data,
      exeCount = exeCount,
      taskResult = result,
      cron = cron,
      callback = callback,
      createBy = "user"
    )
    val taskJson = GsonProvider.get().toJson(task)
    // If no token is stored, an empty authorization header is sent.
    val authorization = getRuntimeInfo("token")?.data ?: ""
    val headers = linkedMapOf("authorization" to authorization)

    var retryFlag = true
    // The first lambda clears retryFlag, so any later call to postTask passes false to
    // AuthHelper.getBaseUrl.
    val apiResult = RetryUtil.retry(1, 500L, { retryFlag = false }) {
      postTask(retryFlag, taskJson, headers)
    }

    // On failure the toast shows the exception message and null is returned. On success the value
    // is the response data.
    val responseBody = apiResult?.getOrElse {
      ToastUtils.show(view.context, "提交失败：${it.message}")
      null
    }

    // Dismissal needs a non-null value, so a 200 response whose data is null also leaves the sheet
    // open.
    responseBody?.let { runOnMain { dismiss() } }
  }

  inner class FragmentView(context: Context) : LinearLayout(context) {
    val header = BottomSheetHeaderView(context).apply {
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      title.text = getString(R.string.submitTask)
    }
    val name =
      TextInputLayoutView(context, InputType.TYPE_CLASS_TEXT, "任务名称")
    val exeCount =
      TextInputLayoutView(context, InputType.TYPE_CLASS_NUMBER, "执行次数").apply {
        editText.maxLines = 1
      }
    val cron =
      TextInputLayoutView(context, InputType.TYPE_CLASS_TEXT, "cron表达式（支持到秒6位）")
        .apply { editText.setText("1") }
    val callback =
      TextInputLayoutView(context, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, "回调解析对象")
        .apply {
          editText.maxLines = 5
          // Prefills a TaskCallback template with extracts, assert, sucMsg and replaces, which
          // submit parses with Gson.
          editText.setText("{\"extracts\":[{\"match\":\"success\",\"key\":\"success\",\"value\":\"\"}],\n\"assert\":{\"key\":\"success\",\"value\":true},\"sucMsg\":\"{0}\",\n\"replaces\":[{\"match\":\"resultDesc\",\"replacement\":\"{0}\"}]}")
        }
    val description =
      TextInputLayoutView(context, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, "任务描述")
    val btOk = MaterialButton(context).apply {
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
      text = "确定"
    }

    init {
      val padding = DimensionUtil.dp(16)
      orientation = VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(padding, padding, padding, padding)

      addView(header)
      addView(name)
      addView(exeCount)
      addView(cron)
      addView(callback)
      addView(description)
      addView(btOk)
    }

    /**
     * Wraps one outlined TextInputEditText that takes the given input type and hint.
     */
    inner class TextInputLayoutView(context: Context, inputType: Int, hint: String) :
      TextInputLayout(context) {
      val editText = TextInputEditText(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        this.inputType = inputType
      }

      init {
        addView(editText)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        this.hint = hint
        setBoxBackgroundMode(BOX_BACKGROUND_OUTLINE)
      }

      /**
       * Returns null only when the edit text has no Editable.
       */
      fun getText(): String? {
        return editText.getText()?.toString()
      }
    }
  }
}
