package com.leo.xposed.xradiant.ui.settings

import unnamed.AppDatabase

/**
 * Enables the selected server and updates the switch states of the cached list
 */
internal class ServerSelectionApplier(
    private val fragment: SettingsPreferenceFragment
) {
    suspend fun run(selectedServers: List<String>) {
        // Only the first id is used. An empty list throws NoSuchElementException before anything
        // is stored.
        val selectedServer = selectedServers.first()
        AppDatabase.getInstance().serverUrlDao.enable(selectedServer)
        // Keeps the cached rows in line with the stored choice, so the dialog shows it when
        // reopened.
        fragment.serverList?.forEach {
            it.switchState = (it.id == selectedServers.first())
        }
    }
}
