package unnamed

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.appbar.AppBarLayout
import com.leo.xposed.xradiant.data.entities.Menu
import com.leo.xposed.xradiant.databinding.ActivityAboutBinding
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragment
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragmentInitPreferences
import com.leo.xposed.xradiant.ui.home.HomePreferenceFragment
import kotlin.math.abs

// The call forms the Home, Settings, Theme and About screens use.

// ----- Home -----

/** Hands each value of a LiveData to [callback]. */
@Suppress("UNUSED_PARAMETER")
class LiveDataObserver<T>(case: Int, private val callback: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = callback(value)
}

/** Adds a header row for each menu to the fragment's screen (rows already there are kept). */
@Suppress("UNUSED_PARAMETER")
class FragmentCallback(private val fragment: BasePreferenceFragment, case: Int) : (List<Menu>) -> Unit {
    override fun invoke(menus: List<Menu>) = BasePreferenceFragmentInitPreferences(
        fragment, menus, emptyList(), 0L, fragment.preferenceScreen, emptyList(), emptyList()
    )()
}

/** The Home screen's hidden rows (tips, data_view): a click is not handled, a change is kept. */
@Suppress("UNUSED_PARAMETER")
class PreferenceListener(fragment: HomePreferenceFragment) :
    Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    override fun onPreferenceClick(preference: Preference) = false

    override fun onPreferenceChange(preference: Preference, newValue: Any?) = true
}

/** The refresh of the Home screen's tips row; nothing gives its text, so the hidden row stays as it is. */
@Suppress("UNUSED_PARAMETER", "FunctionName")
fun UiTask(case: Int, fragment: HomePreferenceFragment, tips: Preference) = Runnable { }

/** An initializer of a lazy value that nothing reads. */
@Suppress("UNUSED_PARAMETER")
class LazyInitializerLambda(case: Int) : () -> Unit {
    override fun invoke() = Unit
}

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

// ----- About -----

/** Fades the about screen's header (icon and version) out as the app bar collapses. */
class AppBarOffsetListener(private val binding: ActivityAboutBinding) : AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val range = appBarLayout.totalScrollRange
        val alpha = if (range == 0) 1f else 1f - abs(verticalOffset).toFloat() / range
        binding.appIcon.alpha = alpha
        binding.versionName.alpha = alpha
    }
}
