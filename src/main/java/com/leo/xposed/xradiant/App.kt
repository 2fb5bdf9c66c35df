package com.leo.xposed.xradiant

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import unnamed.AppContext
import unnamed.AppDatabase
import unnamed.AppPreferences

/**
 * The application: sets the app context the helpers use (toasts, logs, settings), opens the
 * database, and applies the dark theme and language settings.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
        AppDatabase.init(this)
        AppCompatDelegate.setDefaultNightMode(AppPreferences.prefs.getInt("dark_theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM))
        val language = AppPreferences.prefs.getString("language", "SYSTEM")!!
        if (language != "SYSTEM") {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.create(LocaleHelper.getLocale(language)))
        }
    }
}
