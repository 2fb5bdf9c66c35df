package unnamed

import androidx.fragment.app.Fragment
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.ui.widget.list.ListDialog

// The names that need ListDialog (apart from UiBase.kt, so that the rest compiles without it).

/** Shows the new rows of a list dialog (on the main thread). */
@Suppress("UNUSED_PARAMETER")
class UpdateRunnable(case: Int, private val dialog: ListDialog, private val items: MutableList<ListItemDto>) : Runnable {
    override fun run() = dialog.updateData(items)
}

/**
 * The dialog of BasePreferenceFragment.showListDialog: the rows, titled by [hint], to check or
 * uncheck; OK hands them to the list dialog [def].
 */
@Suppress("UNUSED_PARAMETER")
class ListDialogCallback(
    private val hint: String?,
    private val items: List<ListItemDto>,
    fragment: Fragment,
    private val def: ListDialog?,
) : (AlertDialogBuilder) -> Unit {
    override fun invoke(builder: AlertDialogBuilder) {
        builder.setTitle(hint)
        builder.setMultiChoiceItems(
            items.map { it.name.orEmpty() }.toTypedArray(),
            items.map { it.switchState }.toBooleanArray(),
        ) { _, which, checked -> items[which].switchState = checked }
        builder.setPositiveButton(android.R.string.ok) { _, _ -> def?.updateData(items.toMutableList()) }
        builder.addCancelButton()
    }
}
