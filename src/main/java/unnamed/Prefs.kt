package unnamed

import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The app's settings: the default shared preferences, which the preference screens write (theme,
 * language, logType, ...) and the rest of the app reads.
 */
object AppPreferences {
    val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(AppContext.get())
}
