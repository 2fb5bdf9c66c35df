/*
 * Drives each kind of action on a child menu screen through Robolectric against a local
 * BackendServer, after setUp registers a non-admin user and syncs as a login would. Most tests
 * follow one path. openList opens a ChildActivity for a menu id, clicks the action's preference
 * and waits for the ListDialog's adapter to hold the expected rows. The test then clicks rows or
 * toolbar items and presses OK. It checks the UserAction value that the fragment stored under its
 * defaultKey. Every UI step is followed by waitFor, because loading and saving finish
 * asynchronously on the main looper.
 */
package com.leo.xposed.xradiant.ui.home

import com.leo.xposed.xradiant.registerUser
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import backend.BackendServer
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.entities.Task
import com.leo.xposed.xradiant.data.entities.User
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import com.leo.xposed.xradiant.ui.widget.list.ListItemView
import com.leo.xposed.xradiant.ui.widget.list.adapter.ListAdapter
import com.leo.xposed.xradiant.ui.widget.number.NumberPickerView
import com.leo.xposed.xradiant.waitFor
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.AppDatabase
import unnamed.DataInit

/**
 * The action types' handlers on a child screen, with the menus, actions, lists and tasks of the
 * backend stand-in's starting content (synced as after login, logged in as a user who is no admin).
 */
@RunWith(RobolectricTestRunner::class)
class HomeActionsTest {
    /**
     * A getter rather than a stored field, so each use goes through AppDatabase.getInstance() and
     * never keeps an instance from an earlier test.
     */
    private val db get() = AppDatabase.getInstance()
    private lateinit var backend: BackendServer

    @Before
    fun setUp() = runBlocking {
        // The server starts before DataInit.sync so that the sync fills the database from this
        // server's starting content.
        backend = BackendServer.start()
        registerUser(backend, "u1", displayName = "小明")
        DataInit.sync(true)
    }

    @After
    fun tearDown() = backend.stop()

    private fun openChild(menuId: Long): ChildMenuPreferenceFragment {
        // The child screen reads the menu to show from the "parentId" extra, so menuId selects
        // which actions appear.
        val intent = Intent(RuntimeEnvironment.getApplication(), ChildActivity::class.java).putExtra("parentId", menuId).putExtra("title", "菜单")
        val activity = Robolectric.buildActivity(ChildActivity::class.java, intent).setup().get()
        // ChildActivity places its preference list in settings_container, and the cast fails if
        // another fragment sits there.
        return activity.supportFragmentManager.findFragmentById(R.id.settings_container) as ChildMenuPreferenceFragment
    }

    /** Opens the child screen of [menuId], clicks the action [actionId] and waits for its loaded list. */
    private fun openList(menuId: Long, actionId: Long, rows: Int): Pair<ChildMenuPreferenceFragment, ListDialog> {
        val child = openChild(menuId)
        // Preferences appear only after the actions load asynchronously, so the click waits for
        // the key, which is the action id as a string.
        waitFor { child.findPreference<Preference>("$actionId") != null }
        child.findPreference<Preference>("$actionId")!!.performClick()
        lateinit var dialog: ListDialog
        // A dialog counts only once its view exists. lastOrNull picks the newest dialog, which
        // matters when a test reopens the list on the same screen.
        waitFor { child.childFragmentManager.fragments.filterIsInstance<ListDialog>().lastOrNull()?.also { dialog = it }?.view != null }
        // The adapter fills after the dialog is shown, so rows is the count of loaded rows and not
        // only of created views.
        waitFor { adapter(dialog).data.size == rows }
        return child to dialog
    }

    private fun view(dialog: ListDialog) = dialog.requireView() as ListDialog.ListDialogView
    private fun adapter(dialog: ListDialog) = view(dialog).contentView.recyclerView.adapter as ListAdapter
    /**
     * Reads the adapter's data, so it gives only the rows that the current search shows.
     */
    private fun ids(dialog: ListDialog) = adapter(dialog).data.map { it.id }
    /**
     * Reads dialog.list instead, so it also counts checked rows that a search hides.
     */
    private fun checked(dialog: ListDialog) = dialog.list.filter { it.switchState }.map { it.id }.toSet()
    /**
     * Selects a toolbar item by id. Some items have an id made from their title's hashCode, as the
     * task-update test shows.
     */
    private fun menu(dialog: ListDialog, id: Int) = view(dialog).toolbar.menu.performIdentifierAction(id, 0)
    private fun ok(dialog: ListDialog) = view(dialog).contentView.buttonView.okButton.performClick()

    /**
     * RecyclerView binds a view only for rows on screen, so this scrolls to the row and waits for
     * its holder before returning it. The id must be present in the adapter data.
     */
    private fun row(dialog: ListDialog, id: String): View {
        val rv = view(dialog).contentView.recyclerView
        val row = adapter(dialog).data.indexOfFirst { it.id == id }
        rv.scrollToPosition(row)
        waitFor { rv.findViewHolderForAdapterPosition(row) != null }
        return rv.findViewHolderForAdapterPosition(row)!!.itemView
    }

    private fun click(dialog: ListDialog, id: String) = row(dialog, id).performClick()

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The value is saved asynchronously after OK and stays null until then, which is why the tests
     * wait on it first.
     */
    private fun stored(child: ChildMenuPreferenceFragment, actionId: Long) = db.userActionDao.findById(actionId, child.defaultKey)?.value

    private fun toast(text: String) {
        waitFor { ShadowToast.getTextOfLatestToast() == text }
    }

    @Test
    fun selectWithValue_savesIdAndValue_andReopensWithTheRowCheckedAndItsValue() {
        val (child, dialog) = openList(2, 2001, 2)
        click(dialog, "F02")
        val editor = latestAlert()
        // The value editor holds exactly one EditText, and single() fails if it has none or more.
        editor.window!!.decorView.all().filterIsInstance<EditText>().single().setText("5")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { checked(dialog) == setOf("F02") }
        ok(dialog)
        waitFor { stored(child, 2001) != null }
        // A row with a value is stored as its id and value joined by "|".
        assertEquals("F02|5", stored(child, 2001))

        // Reopening builds a new dialog from the stored value, so the check shows that the value
        // survives the save and is not only held in memory.
        val (_, again) = openList(2, 2001, 2)
        assertEquals("5", again.list.single { it.switchState }.value)
    }

    @Test
    fun valueEditor_aLongPressOpensOneEditorOnly() {
        val (_, dialog) = openList(2, 2001, 2)
        // A long press opens the editor and uses up the press: lifting the finger opens no second one.
        val row = row(dialog, "F01")
        // Counts the dialogs before the press so that the check after it shows exactly one new
        // dialog.
        val shown = ShadowDialog.getShownDialogs().size
        val down = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Idles the looper 100 ms past the long-press timeout so the long-press callback fires
        // before the finger lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        ShadowLooper.idleMainLooper()
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun listRow_placesEachShownLineRightBelowTheLastShownOne() {
        // The row is built inside the app theme and the ListMaterialCard style, so the row's
        // layout can resolve its styled attributes.
        val row = ListItemView(ContextThemeWrapper(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_XRadiant), R.style.ListMaterialCard)).container
        val listAdapter = ListAdapter()
        row.name.text = "名称"
        // setInfo sets the line's text or, given null, hides it. The row is then measured at a
        // fixed width of 1080 with unbounded height and laid out.
        fun layOut(description: String?, info: String?, info1: String?, info2: String?) {
            listAdapter.setInfo(row.description, description)
            listAdapter.setInfo(row.info, info)
            listAdapter.setInfo(row.info1, info1)
            listAdapter.setInfo(row.info2, info2)
            row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            row.layout(0, 0, row.measuredWidth, row.measuredHeight)
        }
        layOut(null, null, "第一行", null)
        // With the description and info hidden, info1 starts right at the bottom of the name. The
        // hidden lines take no vertical space.
        assertEquals(row.name.bottom, row.info1.top)
        // The row's height ends at the last shown line plus the bottom padding, so hidden lines
        // leave no gap below.
        assertEquals(row.measuredHeight, row.info1.bottom + row.paddingBottom)
        layOut("描述", null, null, "第三行")
        // With the description shown and info and info1 hidden, info2 moves up to sit right under
        // the description.
        assertEquals(row.description.bottom, row.info2.top)
        assertEquals(row.measuredHeight, row.info2.bottom + row.paddingBottom)
    }

    @Test
    fun singleSelect_type0_keepsOnlyTheLastChosenRowAndStoresIt() {
        // Action 1007 on menu 1 lists three rows and allows a single choice. Clicking P003 after
        // P001 unchecks P001.
        val (child, dialog) = openList(1, 1007, 3)
        click(dialog, "P001")
        click(dialog, "P003")
        assertEquals(setOf("P003"), checked(dialog))
        ok(dialog)
        waitFor { stored(child, 1007) != null }
        assertEquals("P003", stored(child, 1007))
    }

    @Test
    fun users_savesTheChosenUserIds() {
        // A second local user is added before opening, so the users list of 3/1040 shows both u1
        // and u2.
        db.userDao.insert(User("u2", "x", account = "u2", displayName = "小红"))
        val (child, dialog) = openList(3, 1040, 2)
        click(dialog, "u2")
        ok(dialog)
        waitFor { stored(child, 1040) != null }
        assertEquals("u2", stored(child, 1040))
    }

    @Test
    fun localTasks_updateCheckMarksNewerAndAddsNewScriptTasks_aSecondCheckIsThrottled() {
        // Inserts task 6 with an older updateTime, so the update check both updates it and adds
        // task 7 from the server.
        db.taskDao.insert(Task("6", "脚本：整点提醒", type = "script", cron = "0 0 * * * ?", updateTime = Instant.ofEpochMilli(1717200000000)))
        val (_, dialog) = openList(3, 1041, 1)
        menu(dialog, "检查更新".hashCode())
        toast("新增任务：1个，更新任务：1个")
        // The list refreshes after the toast, so this waits for the second row before reading the
        // ids.
        waitFor { adapter(dialog).data.size == 2 }
        assertEquals(listOf("6", "7"), ids(dialog))
        // An updated row is marked in its description.
        assertEquals("更新任务", adapter(dialog).data[0].description.toString())
        assertEquals(listOf("6", "7"), db.taskDao.getAll().map { it.id }.sorted())
        // The stored updateTime of task 6 is replaced by the server's newer value.
        assertEquals(1717372800000, db.taskDao.getAll().single { it.id == "6" }.updateTime.toEpochMilli())

        // A second check right after the first is refused with a throttle toast.
        menu(dialog, "检查更新".hashCode())
        toast("年轻人，不要太快～")
    }

    @Test
    fun cloudTasks_listTheReviewedUserTasks_andSaveTheChosenIds() {
        val (child, dialog) = openList(3, 1042, 2)
        // Only two tasks come back for this action, and their order is not asserted.
        assertEquals(setOf("1", "2"), ids(dialog).toSet())
        click(dialog, "2")
        ok(dialog)
        waitFor { stored(child, 1042) != null }
        assertEquals("2", stored(child, 1042))
    }

    @Test
    fun foundationTasks_selectAllSavesEveryId() {
        val (child, dialog) = openList(3, 1043, 2)
        assertEquals(setOf("4", "5"), ids(dialog).toSet())
        menu(dialog, R.id.menu_select_all)
        ok(dialog)
        waitFor { stored(child, 1043) != null }
        // Several chosen ids are stored comma-joined, and the order is not fixed, so the ids are
        // compared as a set.
        assertEquals(setOf("4", "5"), stored(child, 1043)!!.split(",").toSet())
    }

    @Test
    fun importFromFile_storesEachDistinctNonBlankNumberOnce() {
        val child = openChild(4)
        waitFor { child.findPreference<Preference>("1046") != null }
        child.findPreference<Preference>("1046")!!.performClick()
        // Action 1046 starts a document picker for a result instead of a list dialog. The test
        // answers it with a temp file.
        val activity = shadowOf(child.requireActivity())
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The content mixes newlines, a comma, a full-width semicolon, a blank line and a repeated
        // number. Three distinct numbers must come out.
        val file = File.createTempFile("numbers", ".txt").apply { writeText("13900000001\n13900000002, 13900000001\n \n；13900000003") }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        toast("导入成功：3个")
        // Reads the Mobile table directly with raw SQL. The cursor is closed by use.
        val numbers = db.query("SELECT mobile FROM Mobile", null).use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }
        assertEquals(listOf("13900000001", "13900000002", "13900000003"), numbers.sorted())
    }

    @Test
    fun numberPicker_type9_storesThePickedNumber() {
        val child = openChild(2)
        waitFor { child.findPreference<Preference>("2002") != null }
        child.findPreference<Preference>("2002")!!.performClick()
        // Type 9 opens an AlertDialog holding a NumberPickerView, not a list dialog.
        val picker = latestAlert()
        val view = picker.window!!.decorView.all().filterIsInstance<NumberPickerView>().single()
        assertEquals(2f, view.slider.value) // the stand-in's default value
        // Sets the count field, not the slider. The stored "7" shows that the text field's value
        // is the one saved.
        view.count.setText("7")
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { stored(child, 2002) == "7" }
    }

    @Test
    fun listDialog_searchSelectAllAndTemplateSaveThenApply() {
        // The stand-in's default for 1005 is "morning,noon".
        val (child, dialog) = openList(1, 1005, 3)
        // The first save stores the initially checked rows, morning and noon, as the template,
        // with no prompt because none exists yet.
        menu(dialog, R.id.menu_add_template)
        toast("保存成功")
        // The query text matches only the night row, so the adapter holds one row while
        // dialog.list keeps all three.
        view(dialog).searchView.setQuery("晚", false)
        waitFor { ids(dialog) == listOf("night") }
        // Select-all acts on the rows the search shows.
        menu(dialog, R.id.menu_select_all)
        assertEquals(setOf("morning", "noon", "night"), checked(dialog))
        // The template exists now: overwriting it asks first, and cancel keeps it (the import below).
        menu(dialog, R.id.menu_add_template)
        // The overwrite prompt is an AlertDialog. Its negative button leaves the saved template as
        // morning and noon.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ok(dialog)
        // All three checked ids are stored after OK, comma-joined.
        waitFor { stored(child, 1005)?.split(",")?.size == 3 }

        val (_, again) = openList(1, 1005, 3)
        // Clears every check, so that only the template import can restore any.
        menu(again, R.id.menu_unselect_all)
        assertEquals(emptySet<String>(), checked(again))
        menu(again, R.id.menu_import_template)
        // The import restores morning and noon, which shows that the cancelled overwrite kept the
        // first template.
        assertEquals(setOf("morning", "noon"), checked(again))
        menu(again, R.id.menu_add_template)
        // This time the positive button overwrites the template, and its success toast follows.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("保存成功")
        ok(again)
        waitFor { stored(child, 1005) == "morning,noon" }
    }

    /**
     * Flattens a view tree depth-first, the view itself first, so the tests can find a dialog's
     * widgets by type.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
}
