package com.leo.xposed.xradiant

import android.app.Application
import unnamed.AppContext
import unnamed.AppDatabase

/** The application: sets the app context the helpers use (toasts, logs, settings) and opens the database. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
        AppDatabase.init(this)
    }
}
