/*
 * Measures the latency of every server off the main thread and replaces the dialog's placeholder
 * rows with the results. It takes the server ids from the fragment's cached list when one exists,
 * and otherwise from the defaults. It switches on the row whose id matches the server stored in
 * the database. It then stores the new list back on the fragment and posts a ServerListUpdater to
 * refresh the dialog.
 */
package com.leo.xposed.xradiant.ui.settings

import androidx.core.text.HtmlCompat

import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.help.ServerLatencyChecker
import com.leo.xposed.xradiant.ui.widget.list.ListDialog

import unnamed.AppDatabase
import unnamed.MainThread
import unnamed.ServerDefaults
import unnamed.ServerListUpdater
import unnamed.ToastUtils

/**
 * Measures the speed of each server and refreshes the dialog with the results
 */
internal class ServerListLoader(
    private val fragment: SettingsPreferenceFragment,
    private val dialog: ListDialog
) {
    /**
     * Called on Dispatchers.IO. The dialog is updated only through MainThread.
     */
    suspend fun run() {
        val measuringMsg = fragment.getString(R.string.measuring_speed)
        ToastUtils.show(fragment, measuringMsg)
        val serverIcon = fragment.requireContext().getDrawable(R.drawable.baseline_miscellaneous_services_24)
        val selectedServer: String = AppDatabase.getInstance().serverUrlDao.get()?.server ?: ""
        // A cached list is reused by id, so measuring again keeps the order of the last run.
        val serverList: List<String> = fragment.serverList?.map {
            it.id
        } ?: ServerDefaults.defaultServers.value

        val results = ServerLatencyChecker(serverList).testServerInfo()
        // A latency of -1 counts as a failed test. For the first server at -1, the title is built
        // from "1" and "-1ms" with red error text; at 120 it is built from "1" and "120ms" with
        // green text.
        val items = results.mapIndexed { index, (server, latency) ->
            val speedHtml = if (latency == -1L) {
                "<font color='#FF5252'>${
                    fragment.getString(R.string.server_speed_error)
                }</font>"
            } else {
                "<font color='#4CAF50'>${
                    fragment.getString(R.string.server_speed_ok)
                }</font>"
            }
            ListItemDto(
                id = server,
                title = fragment.requireContext().getString(
                    R.string.server_speed,
                    (index + 1).toString(),
                    latency.toString() + "ms"
                ),
                summary = HtmlCompat.fromHtml(speedHtml, HtmlCompat.FROM_HTML_MODE_LEGACY),
                startIcon = serverIcon,
                null,
                switchState = selectedServer == server
            )
        }
        // Storing the list here lets ServerListProvider return it the next time the dialog opens,
        // and lets ServerSelectionApplier change its switch states.
        fragment.serverList = ArrayList(items)
        fragment.serverList?.let {
            MainThread.post(
                ServerListUpdater(dialog, it, 3)
            )
        }
    }
}
