/*
 * Small shared helpers: the app's preference store, a confirm button for dialog builders, opening
 * links, binding preference taps, toasts from fragments and turning HTML into Spanned text.
 */
package com.leo.xposed.xradiant.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.Spanned
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import unnamed.AlertDialogBuilder
import unnamed.AppPreferences
import unnamed.ToastUtils
import unnamed.toSpanned

object PreferenceHelper {
    /**
     * A getter, so every read goes back to AppPreferences.prefs instead of a cached copy.
     */
    val sp: SharedPreferences get() = AppPreferences.prefs
}

fun AlertDialogBuilder.addConfirmButton(): AlertDialogBuilder {
    // A null listener, so the button only closes the dialog.
    setPositiveButton(android.R.string.ok, null)
    return this
}

/**
 * Opens [url] with the app that handles it; throws ActivityNotFoundException when there is none.
 */
fun Context.openUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Starting an activity from a context that is not an Activity needs NEW_TASK; without it
    // startActivity throws.
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/** Runs [onClick] when the preference [key] is tapped. */
fun PreferenceFragmentCompat.preference(key: String, onClick: () -> Unit) {
    // A key with no matching preference on the screen is skipped by the null-safe call.
    findPreference<Preference>(key)?.setOnPreferenceClickListener {
        onClick()
        // Returning true marks the click as consumed.
        true
    }
}

fun Fragment.toast(msg: CharSequence) = ToastUtils.show(this, msg)

fun fromHtml(html: String): Spanned = html.toSpanned()
