/*
 * Builds the multi-select list preference dialog with the app's BaseAlertDialogBuilder and a
 * centered, full-width-button theme instead of the library's default builder. newInstance stores
 * the preference key, and onCreateDialog uses it to take the title, button texts, message and icon
 * from the preference. After recreation, onCreateDialog reads those values from the saved-state
 * bundle instead. It then lets the inherited hooks add content before creating the dialog and, if
 * needed, asking for the keyboard.
 */
package com.leo.xposed.xradiant.ui.widget.prefs

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi
import androidx.preference.DialogPreference
import androidx.preference.ListPreferenceDialogFragmentCompat
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.base.BaseAlertDialogBuilder

class XListPreferenceDialogFragmentCompat : ListPreferenceDialogFragmentCompat() {
    /**
     * Keys for reading restored dialog fields; they must equal the keys the state was saved under,
     * otherwise each lookup returns null and the recreated dialog loses its title, buttons and
     * icon.
     */
    val SAVE_STATE_TITLE = "PreferenceDialogFragment.title"
    val SAVE_STATE_POSITIVE_TEXT = "PreferenceDialogFragment.positiveText"
    val SAVE_STATE_NEGATIVE_TEXT = "PreferenceDialogFragment.negativeText"
    val SAVE_STATE_MESSAGE = "PreferenceDialogFragment.message"
    val SAVE_STATE_LAYOUT = "PreferenceDialogFragment.layout"
    val SAVE_STATE_ICON = "PreferenceDialogFragment.icon"

    companion object {
        fun newInstance(key: String?): XListPreferenceDialogFragmentCompat {
            val fragment = XListPreferenceDialogFragmentCompat()
            // Capacity 1 because only the preference key is stored; onCreateDialog reads it back
            // with requireArguments, so a fragment built without arguments throws there.
            val args = Bundle(1)
            args.putString(ARG_KEY, key)
            fragment.arguments = args
            return fragment
        }
    }

    @SuppressLint("RestrictedApi")
    private fun requestInputMethod(dialog: Dialog) {
        // On API 30 and up the keyboard is shown directly through the window's insets controller;
        // older versions fall back to the inherited scheduleShowSoftInput. The window must exist,
        // which holds once the dialog has been created.
        val window = dialog.window
        if (Build.VERSION.SDK_INT >= 30) {
            Api30Impl.showIme(window!!)
            return
        }

        scheduleShowSoftInput()
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fragment = targetFragment
        // Fails fast when no target fragment was set or it cannot look up preferences, because the
        // stored key is useless without it.
        if (fragment !is DialogPreference.TargetFragment) {
            throw IllegalStateException("Target fragment must implement TargetFragment interface")
        }

        var title: CharSequence?
        val positiveText: CharSequence?
        val negativeText: CharSequence?
        var message: CharSequence?
        var icon: BitmapDrawable?
        if (savedInstanceState == null) {
            val key = requireArguments().getString(ARG_KEY)
            // The cast throws if the key names a preference that is not a DialogPreference; a
            // missing preference leaves every field below null.
            val preference = fragment.findPreference(key ?: "") as DialogPreference?
            title = preference?.dialogTitle
            positiveText = preference?.positiveButtonText
            negativeText = preference?.negativeButtonText
            message = preference?.dialogMessage
            var drawable = preference?.dialogIcon
            // Non-bitmap icons are rendered into a bitmap so they can be used like saved icons
            if (drawable != null && drawable !is BitmapDrawable) {
                // Size comes from the drawable's intrinsic size, e.g. a 24x24 vector becomes a
                // 24x24 ARGB_8888 bitmap of 24*24*4 = 2304 bytes; createBitmap throws if either
                // dimension is not positive.
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                drawable = BitmapDrawable(resources, bitmap)
            }
            icon = drawable as BitmapDrawable?
        } else {
            title = savedInstanceState.getCharSequence(SAVE_STATE_TITLE)
            positiveText = savedInstanceState.getCharSequence(SAVE_STATE_POSITIVE_TEXT)
            negativeText = savedInstanceState.getCharSequence(SAVE_STATE_NEGATIVE_TEXT)
            message = savedInstanceState.getCharSequence(SAVE_STATE_MESSAGE)

            // Only a Bitmap is in the bundle, so the drawable is rebuilt here against the current
            // resources.
            val bitmap = savedInstanceState.getParcelable<Bitmap>(SAVE_STATE_ICON)
            icon = bitmap?.let { BitmapDrawable(resources, it) }
        }

        val builder = BaseAlertDialogBuilder(
            requireContext(),
            R.style.ThemeOverlay_MaterialAlertDialog_Centered_FullWidthButtons
        ).setTitle(title).setIcon(icon).setPositiveButton(positiveText, this)
            .setNegativeButton(negativeText, this)

        // A custom content view takes precedence: when one is returned, the message is never set.
        val contentView = onCreateDialogView(requireContext())
        if (contentView != null) {
            onBindDialogView(contentView)
            builder.setView(contentView)
        } else {
            builder.setMessage(message)
        }

        // Runs after title, buttons and content are set, so anything this hook sets on the builder
        // replaces them.
        onPrepareDialogBuilder(builder)

        val dialog = builder.create()
        // The dialog must be created first, because requesting the keyboard needs its window.
        if (needInputMethod()) {
            requestInputMethod(dialog)
        }
        return dialog
    }

    @RequiresApi(30)
    object Api30Impl {
        @DoNotInline
        fun showIme(dialogWindow: Window) {
            val controller = dialogWindow.decorView.windowInsetsController
            controller!!.show(WindowInsets.Type.ime())
        }
    }
}
