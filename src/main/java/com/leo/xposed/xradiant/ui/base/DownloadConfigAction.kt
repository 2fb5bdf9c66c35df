package com.leo.xposed.xradiant.ui.base

import android.content.Context
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import com.leo.xposed.xradiant.ui.widget.list.ListDialog

/**
 * The click of an action of type 0, the list of its rows with one to choose (choice 1), or of
 * type 4, the tool its id names: the accounts, the local, cloud and foundation tasks to choose,
 * generating phone numbers from the prefix of action 1044, importing phone numbers from a file.
 */
class DownloadConfigAction private constructor(
    private val context: Context,
    private val action: Action,
    private val userAction: UserAction,
    private val fragment: BasePreferenceFragment,
) : Preference.OnPreferenceClickListener {

    @Suppress("UNUSED_PARAMETER")
    constructor(
        context: Context,
        action: Action,
        userAction: UserAction,
        fragment: BasePreferenceFragment,
        userValues: List<String>,
    ) : this(context, action, userAction, fragment)

    constructor(action: Action, fragment: BasePreferenceFragment, context: Context, userAction: UserAction) :
        this(context, action, userAction, fragment)

    override fun onPreferenceClick(preference: Preference): Boolean {
        when {
            action.type == 0 ->
                showList(1, { fragment.loadSingleSelectValues(action, userAction) }, { saveSingleSelectValues(it, userAction) })

            action.id == USERS -> showList(2, { loadUserItems(userAction) }, { saveUserValues(it, userAction) })

            // Read only; its menu checks the server for new and updated tasks.
            action.id == LOCAL_TASKS -> showList(0, { fragment.loadTaskItems() }, null) {
                okCallBack = { ignoreTaskItems(list) }
                menuList = listOf(Triple("检查更新", false) { items: List<ListItemDto>, _: Boolean ->
                    CoroutineRunner.async(fragment.lifecycleScope) { updateTaskItems(fragment, items, this@showList) }
                    Unit
                })
            }

            action.id == CLOUD_TASKS -> showList(2, { loadCloudTaskItems(userAction) }, { saveCloudTaskSelection(it, userAction) })

            // The chosen rows go through foundationLabelCallback, which hands their ids to saveFoundationTaskSelection.
            action.id == FOUNDATION_TASKS -> showList(2, { loadFoundationTaskItems(userAction) }, null) {
                okCallBack = { foundationLabelCallback(ArrayList(list.filter { it.switchState })) { saveFoundationTaskSelection(it, userAction) } }
            }

            action.id == GENERATE_PHONE_NUMBERS -> BasePreferenceFragment.execute(fragment) { fragment.generatePhoneNumbers() }

            action.id == IMPORT_PHONE_NUMBERS -> fragment.documentLauncher.launch(arrayOf("text/*"))
        }
        return true
    }

    private fun showList(
        choice: Int,
        provider: suspend () -> List<ListItemDto>,
        onOk: (suspend (List<String>) -> Unit)?,
        setUp: ListDialog.() -> Unit = {},
    ) {
        ListDialog().apply {
            this.choice = choice
            title = action.title.orEmpty()
            dataProvider = provider
            okCallBack = onOk
            setUp()
        }.show(fragment.childFragmentManager, null)
    }

    companion object {
        /** The ids of the type 4 actions, one per tool. */
        const val USERS = 1040L
        const val LOCAL_TASKS = 1041L
        const val CLOUD_TASKS = 1042L
        const val FOUNDATION_TASKS = 1043L
        const val GENERATE_PHONE_NUMBERS = 1045L
        const val IMPORT_PHONE_NUMBERS = 1046L
    }
}
