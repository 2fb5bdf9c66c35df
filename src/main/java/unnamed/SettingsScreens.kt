package unnamed

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.recyclerview.widget.RecyclerView
import com.leo.xposed.xradiant.LocaleHelper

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

/** Binds the click of the preference [key]; [onLongClick], a long press on its row, is the row's second action. */
fun PreferenceFragmentCompat.setupPreference(key: String, onClick: () -> Boolean, onLongClick: () -> Unit) {
    bindPreference(key, onClick)
    // The rows exist only once the list view does; a recycled row loses the long press when it leaves.
    viewLifecycleOwnerLiveData.observe(this) { owner ->
        if (owner == null) return@observe
        listView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val position = listView.getChildAdapterPosition(view)
                val adapter = listView.adapter as? PreferenceGroupAdapter ?: return
                if (position != RecyclerView.NO_POSITION && adapter.getItem(position)?.key == key) {
                    view.setOnLongClickListener { onLongClick(); true }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnLongClickListener(null)
                view.isLongClickable = false
            }
        })
    }
}

// ----- Theme -----

/** A dark theme change: its value is an AppCompatDelegate night mode (-1, 1, 2). */
@Suppress("UNUSED_PARAMETER")
class DarkThemeListener(case: Int) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        AppCompatDelegate.setDefaultNightMode((newValue as String).toInt())
        return true
    }
}

/**
 * A change of the theme screen's rows (0 log types, 1 black theme, 2 colour, 3 system accent, 4 language): kept,
 * and applied. Log types are read where logs are written; a language goes to the app's locales as at the start;
 * the others change the activity's theme key. The screen is recreated once the new value is stored; the screens
 * behind it recreate themselves on resume when their theme key changed (rikka's activity base), and the platform
 * recreates them for a change of the app's locales.
 */
class ThemeChangeListener(private val fragment: PreferenceFragmentCompat, private val case: Int) :
    Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        if (case == 0) return true
        if (case == 4) {
            val tag = newValue as String
            AppCompatDelegate.setApplicationLocales(
                if (tag == "SYSTEM") LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.create(LocaleHelper.getLocale(tag))
            )
        }
        val activity = fragment.requireActivity()
        fragment.requireView().post { if (!activity.isFinishing && !activity.isDestroyed) activity.recreate() }
        return true
    }
}

/** An initializer of a lazy value that nothing reads. */
@Suppress("UNUSED_PARAMETER")
class ThemeLazyInit(fragment: PreferenceFragmentCompat, case: Int) : () -> Unit {
    override fun invoke() = Unit
}
