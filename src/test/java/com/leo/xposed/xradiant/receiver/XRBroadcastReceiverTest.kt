package com.leo.xposed.xradiant.receiver

import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import unnamed.AppLog

/** Broadcasts reach the manifest's receiver; the open-app action runs its command in a shell. */
@RunWith(RobolectricTestRunner::class)
class XRBroadcastReceiverTest {
    private val log get() = AppLog.getLogFile(AppLog.RUNTIME).let { if (it.exists()) it.readText() else "" }

    @Test
    fun openApp_runsTheLaunchCommandInAShell() {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("com.leo.xposed.XRadiant.ACTION_OPEN_APP"))
        ShadowLooper.idleMainLooper()
        assertTrue(log, "shell: am start \$(pm resolve-activity --components com.eg.android.AlipayGphone)" in log)
        // The host has no am: the shell ends with its "not found" exit, which is logged.
        val deadline = System.currentTimeMillis() + 10_000
        while ("shell exit" !in log && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(log, "shell exit" in log)
    }

    @Test
    fun otherAction_isOnlyLogged() {
        // The manifest's filter lets only the open-app action through; another one comes by direct delivery.
        XRBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent("com.leo.xposed.XRadiant.ACTION_OTHER"))
        assertTrue(log, "broadcast action:com.leo.xposed.XRadiant.ACTION_OTHER" in log)
        assertFalse(log, "shell" in log)
    }
}
