/*
 * Logs every broadcast's action and extras. For the open-app action, it runs a shell command that
 * resolves a fixed package to an activity component and starts it with am start. Intents with no
 * action are ignored.
 */
package com.leo.xposed.xradiant.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.AppLog
import unnamed.Shell

class XRBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            it.action?.let { action ->
                AppLog.info("broadcast action:$action extras:${it.extras}")
                if (action == "com.leo.xposed.XRadiant.ACTION_OPEN_APP") {
                    Shell.confirmDialogs("am start $(pm resolve-activity --components com.eg.android.AlipayGphone)")
                }
            }
        }
    }

}
