/*
 * Supplies the dialog's rows: the list the loader stored on the fragment once measurement has
 * finished, or else one placeholder per default server. Each placeholder is titled with its
 * position and the measuring text, has no summary or icon, and is switched on where it equals the
 * server stored in the database.
 */
package com.leo.xposed.xradiant.ui.settings

import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.ui.widget.list.ListDialog

import unnamed.AppDatabase
import unnamed.ServerDefaults

/**
 * Provides the server list, either cached or built from the default servers
 */
internal class ServerListProvider(
    private val fragment: SettingsPreferenceFragment,
    private val dialog: ListDialog
) {
    suspend fun run(): List<ListItemDto> {
        val serverList: List<ListItemDto>? = fragment.serverList
        if (serverList != null) {
            return serverList
        }

        val selectedServer: String = AppDatabase.getInstance().serverUrlDao.get()?.server ?: ""
        val defaultServerList = ServerDefaults.defaultServers.value

        // For the second default server, the title is built from "2" and the measuring string.
        return defaultServerList.mapIndexed { index, server ->
            ListItemDto(
                id = server,
                title = dialog.requireContext().getString(
                    R.string.server_speed,
                    (index + 1).toString(),
                    dialog.getString(R.string.measuring_speed)
                ),
                summary = null,
                startIcon = null,
                switchState = selectedServer == server
            )
        }
    }
}
