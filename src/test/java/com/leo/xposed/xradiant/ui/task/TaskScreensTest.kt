/*
 * Drives TaskActivity and the SubmitTaskFragment sheet against a BackendServer. Before each test
 * an admin is registered and logged in. Each outcome is checked against what the backend stores:
 * serverTasks lists every task using the token from a fresh login, and serverTask picks one by id
 * or returns null once it is gone. The tests open a task by id, edit or clear fields, then submit
 * or delete. They check the backend copy, whether the activity finished, its result code and
 * toasts. Numbers come back from the JSON as Double, so counts are compared with values such as
 * 5.0 and 1.0.
 */
package com.leo.xposed.xradiant.ui.task

import com.leo.xposed.xradiant.registerUser
import com.leo.xposed.xradiant.waitFor
import android.app.Activity
import android.content.Intent
import android.text.InputType
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import backend.BackendServer
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.hook.utils.AuthHelper
import com.leo.xposed.xradiant.utils.getRetryBlock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.AppDatabase
import kotlin.jvm.internal.Ref

/** The task detail screen and the submit-task sheet against the backend stand-in, logged in as its admin. */
@RunWith(RobolectricTestRunner::class)
class TaskScreensTest {
    private lateinit var backend: BackendServer
    private val db get() = AppDatabase.getInstance()

    @Before
    fun setUp() = runBlocking {
        backend = BackendServer.start()
        registerUser(backend, "admin")
        AuthHelper.login(true)!!
        // Makes runBlocking return Unit, so the @Before method is void, as JUnit requires.
        Unit
    }

    @After
    fun tearDown() = backend.stop()

    private fun flag() = Ref.BooleanRef().apply { element = true }

    /** Every task the stand-in holds (its admin sees them all). */
    private fun serverTasks(): List<Map<*, *>> = runBlocking {
        // The second element of the pair that login returns is sent as the authorization header.
        val headers = linkedMapOf("authorization" to AuthHelper.login(true)!!.second)
        (getRetryBlock(flag(), "task/list", emptyMap(), headers).getOrThrow() as List<*>).map { it as Map<*, *> }
    }

    private fun serverTask(id: String) = serverTasks().find { it["id"] == id }

    private fun openTask(id: String): TaskActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TaskActivity::class.java).putExtra("taskId", id)
        val activity = Robolectric.buildActivity(TaskActivity::class.java, intent).setup().get()
        // The activity loads the task asynchronously, and a matching taskId marks that the load is
        // done.
        waitFor { activity.taskId == id }
        return activity
    }

    @Test
    fun openWithTaskId_showsThatTask() {
        val binding = openTask("1").binding
        assertEquals("每日签到", binding.name.text.toString())
        assertEquals("demo.sign.checkIn", binding.method.text.toString())
        assertEquals("{\"source\":\"home\"}", binding.data.text.toString())
        assertEquals("0 0 8 * * ?", binding.cron.text.toString())
        assertEquals("已审核", binding.state.text.toString())
        assertEquals("user", binding.type.text.toString())
        // Only checks that the callback JSON contains the success-message template, not its full
        // text.
        assertTrue(binding.callback.text.toString().contains("\"sucMsg\":\"{0}\""))
    }

    @Test
    fun submitEditedTask_storesItAndFinishesWithResultOk() {
        val activity = openTask("2")
        activity.binding.name.setText("浏览活动2")
        activity.binding.exeCount.setText("5")
        activity.binding.submitTask.performClick()
        // After the backend accepts the edit, the screen finishes with RESULT_OK.
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val stored = serverTask("2")!!
        assertEquals("浏览活动2", stored["name"])
        assertEquals(5.0, stored["exeCount"])
        // Fields that were not edited keep their stored values.
        assertEquals("demo.activity.browse", stored["taskLogic"])
    }

    @Test
    fun submitWithEmptyMethodOrData_toastsSendsNothingAndStaysOpen() {
        // Each empty field is tried on a newly opened screen, so the two cases cannot affect each
        // other.
        for (field in listOf("method", "data")) {
            ShadowToast.reset()
            val activity = openTask("2")
            activity.binding.name.setText("不应保存")
            (if (field == "method") activity.binding.method else activity.binding.data).setText("")
            activity.binding.submitTask.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.data_and_method_cannot_be_empty) }
            assertFalse(activity.isFinishing)
            assertNotEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            // The backend still holds the original name, which shows that nothing was sent.
            assertEquals("浏览活动", serverTask("2")!!["name"])
        }
    }

    @Test
    fun submitWithEmptyCount_storesOne_aSubmitTheServerRefusesKeepsTheScreenOpen() {
        val activity = openTask("2")
        // An empty count is submitted as 1, as the backend check below shows.
        activity.binding.exeCount.setText("")
        activity.binding.submitTask.performClick()
        waitFor { activity.isFinishing }
        assertEquals(1.0, serverTask("2")!!["exeCount"])

        // stale is opened first, then a second screen for the same task deletes it. stale
        // therefore still shows a task the backend no longer has.
        val stale = openTask("3")
        openTask("3").binding.deleteTask.performClick()
        waitFor { serverTask("3") == null }
        stale.binding.name.setText("已删除的任务")
        stale.binding.submitTask.performClick()
        // The refused submit shows the backend's error in a toast, and the edited name stays in
        // the field.
        waitFor { ShadowToast.getTextOfLatestToast() == "提交失败：任务不存在" }
        assertFalse(stale.isFinishing)
        assertEquals("已删除的任务", stale.binding.name.text.toString())
    }

    @Test
    fun delete_removesTheTask() {
        val activity = openTask("3")
        activity.binding.deleteTask.performClick()
        waitFor { activity.isFinishing }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertEquals(null, serverTask("3"))
    }

    private fun openSheet(method: String): SubmitTaskFragment {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val sheet = SubmitTaskFragment().apply { arguments = bundleOf("result" to "ok", "method" to method, "data" to "{\"a\":1}") }
        sheet.show(host.supportFragmentManager, "submitTask")
        // Running the main looper creates the sheet's views before its fields are filled.
        ShadowLooper.idleMainLooper()
        sheet.root.name.editText.setText("新任务")
        sheet.root.exeCount.editText.setText("3")
        sheet.root.description.editText.setText("描述")
        // Every caller submits, so each test sees the sheet just after the OK tap.
        sheet.root.btOk.performClick()
        return sheet
    }

    @Test
    fun submitSheet_postsANewTaskAndCloses() {
        val sheet = openSheet("demo.new.run")
        // The multi-line callback and description fields are text fields, so keyboards type into them.
        for (field in listOf(sheet.root.callback, sheet.root.description)) {
            // Masking with TYPE_MASK_CLASS keeps only the class bits and drops flags such as
            // multi-line.
            assertEquals(InputType.TYPE_CLASS_TEXT, field.editText.inputType and InputType.TYPE_MASK_CLASS)
        }
        // The sheet removes itself once the backend has stored the new task.
        waitFor { !sheet.isAdded }
        val stored = serverTasks().single { it["name"] == "新任务" }
        assertEquals("新任务", stored["name"])
        assertEquals("描述", stored["description"])
        assertEquals("demo.new.run", stored["taskLogic"])
        assertEquals("{\"a\":1}", stored["taskMethodParam"])
        assertEquals(3.0, stored["exeCount"])
        assertEquals("ok", stored["taskResult"])
        // The sheet never fills a cron field, yet the task is stored with cron "1".
        assertEquals("1", stored["cron"])
        assertEquals("{0}", (stored["callback"] as Map<*, *>)["sucMsg"])
    }

    @Test
    fun submitSheet_withEmptyMethod_sendsNothingAndStaysOpen() {
        val sheet = openSheet("")
        // Waits for the sheet to be cancelable before checking that it is still attached and that
        // nothing was stored.
        waitFor { sheet.isCancelable }
        assertTrue(sheet.isAdded)
        assertTrue(serverTasks().none { it["name"] == "新任务" })
    }
}
