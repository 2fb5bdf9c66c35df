package unnamed

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

// The call forms the Settings and Theme screens use.

// ----- Settings -----

/**
 * Binds the preference [key]: a click runs [onClick], a change asks [onChange] whether to keep the
 * new value.
 */
fun PreferenceFragmentCompat.bindPreference(
    key: String,
    onClick: (() -> Boolean)? = null,
    onChange: ((Preference, Any?) -> Boolean)? = null,
) {
    val preference = findPreference<Preference>(key) ?: return
    onClick?.let { preference.setOnPreferenceClickListener { it() } }
    onChange?.let { preference.setOnPreferenceChangeListener(it) }
}

/** Binds the click of the preference [key]; [onLongClick] is the row's second action. */
@Suppress("UNUSED_PARAMETER")
fun PreferenceFragmentCompat.setupPreference(key: String, onClick: () -> Boolean, onLongClick: () -> Unit) =
    bindPreference(key, onClick)

// ----- Theme -----

/** A dark theme change: its value is an AppCompatDelegate night mode (-1, 1, 2). */
@Suppress("UNUSED_PARAMETER")
class DarkThemeListener(case: Int) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        AppCompatDelegate.setDefaultNightMode((newValue as String).toInt())
        return true
    }
}

/** A change of the theme screen's rows (0 log types, 1 black theme, 2 colour, 3 system accent, 4 language): kept. */
@Suppress("UNUSED_PARAMETER")
class ThemeChangeListener(fragment: PreferenceFragmentCompat, case: Int) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?) = true
}

/** An initializer of a lazy value that nothing reads. */
@Suppress("UNUSED_PARAMETER")
class ThemeLazyInit(fragment: PreferenceFragmentCompat, case: Int) : () -> Unit {
    override fun invoke() = Unit
}
