package unnamed

import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.ui.widget.list.ListDialog

/**
 * Shows the measured server rows in the server dialog; posted to the main thread. The Int (a
 * number left by the compiler) is not used.
 */
@Suppress("UNUSED_PARAMETER")
class ServerListUpdater(private val dialog: ListDialog, private val items: MutableList<ListItemDto>, id: Int) : Runnable {
    override fun run() = dialog.updateData(items)
}
