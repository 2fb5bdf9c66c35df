/*
 * Builds the home settings screen from R.xml.home on top of an EmptyPreferenceDataStore. It then
 * sets the activation header's icon, and in one case its title, from the live activation check or
 * from a runtimeInfoDao record. The warn, tips and data_view entries start hidden, and tips and
 * data_view each get a PreferenceListener bound to this fragment. Once the view exists, the
 * fragment observes the ChildViewModel that it shares with its host activity.
 */
package com.leo.xposed.xradiant.ui.home

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragment
import com.leo.xposed.xradiant.ui.widget.prefs.PreferenceHeaderStatistics
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import unnamed.AppDatabase
import unnamed.FragmentCallback
import unnamed.LazyInitializerLambda
import unnamed.LiveDataObserver
import unnamed.MainThread
import unnamed.PreferenceListener
import unnamed.TimeZones
import unnamed.UiTask

class HomePreferenceFragment : BasePreferenceFragment(true) {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        // The data store is set before the XML is inflated so that the inflated preferences read
        // and write through it rather than through the default shared preferences.
        preferenceManager.preferenceDataStore = EmptyPreferenceDataStore(context, defaultKey)

        setPreferencesFromResource(R.xml.home, rootKey)

        // The title is changed only when neither check finds an activation; in the other cases
        // only the icon is set and the title from the XML stays.
        findPreference<PreferenceHeaderStatistics>("moduleActivateState")?.let { pref ->
            if (!HomeFragment.isModuleActivated()) {
                // Otherwise look for an activation recorded since the start of today
                if (!AppDatabase.instance.runtimeInfoDao.has(
                        "isModuleActivated",
                        LocalDate.now(TimeZones.zone).atStartOfDay().toInstant(ZoneOffset.of("+8")).toEpochMilli()
                    )
                ) {
                    // Reached only when the module is not active now and no activation is recorded
                    // since the start of today, converted to epoch millis with a fixed +8 offset.
                    pref.title = getString(R.string.not_active)
                    pref.icon = context.getDrawable(R.drawable.ic_round_check_circle_no)
                }
                else {
                    pref.icon = context.getDrawable(R.drawable.ic_round_check_circle_24)
                }
            }
            else {
                pref.icon = context.getDrawable(R.drawable.ic_round_check_circle_24)
            }
        }
        val warn = findPreference<Preference>("warn")
        warn?.isVisible = false

        val listener = PreferenceListener(this)
        val tips = findPreference<Preference>("tips")
        tips?.onPreferenceClickListener = listener
        tips?.isVisible = false
        // The UiTask runs later on the main thread, after this method has returned.
        tips?.let { MainThread.post(UiTask(7, this, it)) }

        val dataView = findPreference<ListPreference>("data_view")
        dataView?.isVisible = false
        dataView?.onPreferenceChangeListener = PreferenceListener(this)

        if (tips?.isVisible == true || warn?.isVisible == true) {
            // The loop has no exit of its own and ends only when the coroutine is cancelled;
            // ensureActive and delay are the points where that cancellation is seen.
            launchCoroutine {
                while (true) {
                    ensureActive()
                    delay(Random.nextInt().seconds)
                    // Each pass posts the same kind of tips task again after the delay.
                    tips?.let { MainThread.post(UiTask(7, this@HomePreferenceFragment, it)) }
                }
            }
        }
    }

    private var lastUpdateMillis: Long = 0
    var sessionIndex = 0
    /**
     * Scoped to the activity, so this instance is the same one the host activity and its other
     * fragments get.
     */
    private val childViewModel by activityViewModels<ChildViewModel>()


    /**
     * Built on first access only, not when the fragment is created.
     */
    private val dataStats by lazy(LazyInitializerLambda(23))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // re-created view does not stack up observers.
        childViewModel.userActions.observe(viewLifecycleOwner, LiveDataObserver(2, FragmentCallback(this, 14)))

    }
}
