package unnamed

import androidx.preference.PreferenceFragmentCompat

// The call forms only the backup and restore screen uses.

/** Runs [onClick] when the preference [key] is tapped. */
fun PreferenceFragmentCompat.bind(key: String, onClick: () -> Unit) = bindPreference(key, {
    onClick()
    true
})
