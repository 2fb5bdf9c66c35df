/*
 * Builds the theme settings screen, attaching change listeners to its rows and filling the
 * language list from ConfirmDialogs.languages. Reads and writes go through
 * PreferenceDataStoreInfo, which maps each preference key to its entry in AppPreferences,
 * sometimes under another name or type, and throws on any key it does not know. Because list
 * preferences exchange strings, the store converts the integer-backed settings to and from text.
 */
package com.leo.xposed.xradiant.ui.settings

import android.os.Bundle

import androidx.core.content.edit
import androidx.core.text.HtmlCompat
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore

import com.google.android.material.color.DynamicColors
import com.leo.xposed.xradiant.LocaleHelper
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragment

import java.util.Locale

import rikka.material.preference.MaterialSwitchPreference
import rikka.preference.SimpleMenuPreference

import unnamed.AppContext
import unnamed.AppPreferences
import unnamed.ConfirmDialogs
import unnamed.DarkThemeListener
import unnamed.ThemeChangeListener
import unnamed.ThemeLazyInit

class ThemePreferenceFragment : BasePreferenceFragment(false) {

    private val themeInit by lazy(ThemeLazyInit(this, 26))

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = PreferenceDataStoreInfo()
        setPreferencesFromResource(R.xml.theme, rootKey)
        findPreference<SimpleMenuPreference>("darkTheme")?.onPreferenceChangeListener = DarkThemeListener(21)
        findPreference<MaterialSwitchPreference>("blackDarkTheme")?.onPreferenceChangeListener =
            ThemeChangeListener(this, 1)
        // A plain cast: a row of another type under this key throws rather than yielding null.
        val themeColor = findPreference<Preference>("themeColor") as SimpleMenuPreference?
        themeColor?.onPreferenceChangeListener = ThemeChangeListener(this, 2)
        val followSystemAccent =
            findPreference<Preference>("followSystemAccent") as MaterialSwitchPreference?
        if (followSystemAccent != null && DynamicColors.isDynamicColorAvailable()) {
            themeColor?.isVisible = !followSystemAccent.isChecked
            followSystemAccent.isVisible = true
            followSystemAccent.onPreferenceChangeListener = ThemeChangeListener(this, 3)
        }
        val language = findPreference<Preference>("language") as SimpleMenuPreference?
        language?.apply {
            // The saved language, defaulting to SYSTEM, becomes the locale in which the summary
            // below names languages.
            val displayLocale = LocaleHelper.getLocale(
                AppPreferences.prefs.getString("language", "SYSTEM")!!
            )
            // Each entry names the language in that language itself, so a tag like fr shows
            // français whatever the current setting; SYSTEM shows the follow-system text.
            entries = ConfirmDialogs.languages.map<String, CharSequence> {
                if (it == "SYSTEM") {
                    getString(rikka.core.R.string.follow_system)
                } else {
                    Locale.forLanguageTag(it).run {
                        HtmlCompat.fromHtml(getDisplayName(this), HtmlCompat.FROM_HTML_MODE_LEGACY)
                    }
                }
            }.toTypedArray()
            // Values keep the same order as the entries, so the row at index i stores the tag at
            // index i.
            entryValues = ConfirmDialogs.languages
            // A tag with a script, such as zh-Hans, is summarized by the script name alone, in the
            // saved display language.
            summary = if (value == "SYSTEM") {
                getString(rikka.core.R.string.follow_system)
            } else {
                Locale.forLanguageTag(value).run {
                    if (script.isNotEmpty()) {
                        getDisplayScript(displayLocale)
                    } else {
                        getDisplayName(displayLocale)
                    }
                }
            }
            onPreferenceChangeListener = ThemeChangeListener(this@ThemePreferenceFragment, 4)
        }
        val logType = findPreference<Preference>("logType") as MultiSelectListPreference?
        logType?.apply {
            onPreferenceChangeListener = ThemeChangeListener(this@ThemePreferenceFragment, 0)
            negativeButtonText = getString(android.R.string.cancel)
            positiveButtonText = getString(android.R.string.ok)
        }
    }

    /**
     * Translates preference keys to stored keys. Language, defaultPage, showTips and logType keep
     * their names, while darkTheme, themeColor, blackDarkTheme and followSystemAccent are stored
     * under snake-case names.
     */
    class PreferenceDataStoreInfo : PreferenceDataStore() {
        override fun putString(key: String?, value: String?) {
            when (key) {
                "language" -> {
                    AppPreferences.prefs
                        .edit { putString(key, value!!) }
                }

                "defaultPage" -> {
                    // The menu hands over a string: a value that is not a number throws
                    // NumberFormatException, and null throws on the non-null assertion.
                    AppPreferences.prefs
                        .edit { putInt(key, value!!.toInt()) }
                }

                "darkTheme" -> {
                    // For example, the value "2" is stored as the integer 2 under dark_theme.
                    AppPreferences.prefs
                        .edit { putInt("dark_theme", value!!.toInt()) }
                }

                "themeColor" -> {
                    AppPreferences.prefs
                        .edit { putString("theme_color", value!!) }
                }

                else -> throw IllegalArgumentException("Invalid key: $key")
            }
        }

        override fun putBoolean(key: String?, value: Boolean) {
            when (key) {
                "showTips" -> {
                    AppPreferences.prefs
                        .edit { putBoolean(key, value) }
                }

                "blackDarkTheme" -> {
                    AppPreferences.prefs
                        .edit { putBoolean("black_dark_theme", value) }
                }

                "followSystemAccent" -> {
                    AppPreferences.prefs
                        .edit { putBoolean("follow_system_accent", value) }
                }

                else -> throw IllegalArgumentException("Invalid key: $key")
            }
        }

        override fun putStringSet(key: String?, values: MutableSet<String>?) {
            if (key != "logType") {
                throw IllegalArgumentException("Invalid key: $key")
            }
            AppPreferences.prefs
                .edit { putStringSet(key, values) }
        }

        /**
         * The caller's default is ignored and each key has its own fallback, so an unset darkTheme
         * reads as "-1" and defaultPage as "1".
         */
        override fun getString(key: String?, defValue: String?): String? {
            return when (key) {
                "language" -> {
                    AppPreferences.prefs
                        .getString(key, "SYSTEM")!!
                }

                "themeColor" -> {
                    AppPreferences.prefs
                        .getString("theme_color", "MATERIAL_DEFAULT")!!
                }

                "darkTheme" -> {
                    AppPreferences.prefs
                        .getInt("dark_theme", -1).toString()
                }

                "defaultPage" -> {
                    AppPreferences.prefs
                        .getInt(key, 1).toString()
                }

                else -> throw IllegalArgumentException("Invalid key: $key")
            }
        }

        /**
         * As with strings, defValue is ignored: tips and system accent default to on, and the
         * black dark theme to off.
         */
        override fun getBoolean(key: String?, defValue: Boolean): Boolean {
            return when (key) {
                "showTips" -> {
                    AppPreferences.prefs
                        .getBoolean(key, true)
                }

                "blackDarkTheme" -> {
                    AppPreferences.prefs
                        .getBoolean("black_dark_theme", false)
                }

                "followSystemAccent" -> {
                    AppPreferences.prefs
                        .getBoolean("follow_system_accent", true)
                }

                else -> throw IllegalArgumentException("Invalid key: $key")
            }
        }

        override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
            if (key != "logType") {
                throw IllegalArgumentException("Invalid key: $key")
            }
            // When nothing is saved, every value in log_type_values is returned, so all log types
            // start selected.
            val def = AppContext.get().resources.getStringArray(R.array.log_type_values).toSet()
            return AppPreferences.prefs.getStringSet(key, def)
        }
    }
}
