package unnamed

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.interfaces.INavContainer
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragment
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragmentInitPreferences
import com.leo.xposed.xradiant.ui.home.ChildViewModel
import com.leo.xposed.xradiant.ui.home.DataFragment
import com.leo.xposed.xradiant.ui.home.HomePreferenceFragment

// The call forms the Home screen uses.

/** Hands each value of a LiveData to [callback]. */
@Suppress("UNUSED_PARAMETER")
class LiveDataObserver<T>(case: Int, private val callback: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = callback(value)
}

/**
 * Adds the rows of the root menus and actions, with the values of the fragment's account, to the
 * fragment's screen (rows already there are kept). It is handed the user values, which the view
 * model publishes after the menus and actions.
 */
@Suppress("UNUSED_PARAMETER")
class FragmentCallback(private val fragment: BasePreferenceFragment, case: Int) : (List<UserAction>) -> Unit {
    override fun invoke(userActions: List<UserAction>) {
        val model = ViewModelProvider(fragment.requireActivity())[ChildViewModel::class.java]
        BasePreferenceFragmentInitPreferences(
            fragment, model.menus.value.orEmpty(), model.actions.value.orEmpty(), 0L,
            fragment.preferenceScreen, userActions, emptyList()
        )()
    }
}

/** The Home screen's hidden rows: a click on tips refreshes it, a data_view change shows that table. */
class PreferenceListener(private val fragment: HomePreferenceFragment) :
    Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        MainThread.post(UiTask(7, fragment, preference))
        return true
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // DataFragment shows the bottom navigation again when it is destroyed.
        (fragment.activity as? INavContainer)?.hideNavigation()
        DataFragment().apply { arguments = bundleOf("type" to newValue as String) }
            .show(fragment.childFragmentManager, "DataFragment")
        return true
    }
}

/** The refresh of the Home screen's tips row; nothing gives its text, so the hidden row stays as it is. */
@Suppress("UNUSED_PARAMETER", "FunctionName")
fun UiTask(case: Int, fragment: HomePreferenceFragment, tips: Preference) = Runnable { }

/** An initializer of a lazy value that nothing reads. */
@Suppress("UNUSED_PARAMETER")
class LazyInitializerLambda(case: Int) : () -> Unit {
    override fun invoke() = Unit
}
