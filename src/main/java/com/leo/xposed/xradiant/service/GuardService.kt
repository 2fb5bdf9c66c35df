package com.leo.xposed.xradiant.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner

/** The guard service. While it runs, [instance] is it; [coroutineRunner] holds the guard work it runs. */
class GuardService : Service() {
    var coroutineRunner: CoroutineRunner? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        coroutineRunner?.cancel()
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The running service; null while it does not run. */
        var instance: GuardService? = null
            private set
    }
}
