package unnamed

import androidx.lifecycle.Observer
import androidx.preference.Preference
import com.leo.xposed.xradiant.data.entities.Menu
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragment
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragmentInitPreferences
import com.leo.xposed.xradiant.ui.home.HomePreferenceFragment

// The call forms the Home screen uses.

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
