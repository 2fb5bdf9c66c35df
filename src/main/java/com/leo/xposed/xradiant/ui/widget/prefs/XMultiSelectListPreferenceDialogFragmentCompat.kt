/*
 * Same flow as the single-choice variant, but for a preference that allows several selected
 * values. newInstance puts the key in the arguments, and onCreateDialog rebuilds title, button
 * texts, message and icon from that preference or from saved state. It then builds the dialog with
 * the app's themed builder. The inherited hooks fill in the content before creation, and the
 * keyboard is requested afterwards only when needInputMethod says so.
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
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.base.BaseAlertDialogBuilder

class XMultiSelectListPreferenceDialogFragmentCompat : MultiSelectListPreferenceDialogFragmentCompat() {
    /**
     * Private keys for restoring the dialog fields; each must match the key used when saving, or
     * that field comes back null.
     */
    private val SAVE_STATE_TITLE = "PreferenceDialogFragment.title"
    private val SAVE_STATE_POSITIVE_TEXT = "PreferenceDialogFragment.positiveText"
    private val SAVE_STATE_NEGATIVE_TEXT = "PreferenceDialogFragment.negativeText"
    private val SAVE_STATE_MESSAGE = "PreferenceDialogFragment.message"
    private val SAVE_STATE_LAYOUT = "PreferenceDialogFragment.layout"
    private val SAVE_STATE_ICON = "PreferenceDialogFragment.icon"

    companion object {
        fun newInstance(key: String?): XMultiSelectListPreferenceDialogFragmentCompat {
            val fragment = XMultiSelectListPreferenceDialogFragmentCompat()
            // Holds just the preference key; onCreateDialog calls requireArguments, which throws
            // if this factory was bypassed and no arguments were set.
            val args = Bundle(1)
            args.putString(ARG_KEY, key)
            fragment.arguments = args
            return fragment
        }
    }

    @SuppressLint("RestrictedApi")
    private fun requestInputMethod(dialog: Dialog) {
        // API 30+ shows the IME through the window's insets controller and returns; below that the
        // inherited scheduleShowSoftInput handles it. Needs the dialog's window, so call only
        // after create.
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
        // Without a TargetFragment there is no way to resolve the key to a preference, so creation
        // stops here.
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
            // A non-DialogPreference result makes the cast throw; no match gives null, and then
            // every field below stays null.
            val preference = fragment.findPreference(key ?: "") as DialogPreference?
            title = preference?.dialogTitle
            positiveText = preference?.positiveButtonText
            negativeText = preference?.negativeButtonText
            message = preference?.dialogMessage
            var drawable = preference?.dialogIcon
            // Non-bitmap icons are rendered into a bitmap so they can be used like saved icons
            if (drawable != null && drawable !is BitmapDrawable) {
                // Uses the intrinsic size, so a 48x48 icon becomes a 48x48 ARGB_8888 bitmap
                // (48*48*4 = 9216 bytes); non-positive sizes make createBitmap throw.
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

            // The icon was stored as a Bitmap, so it is wrapped again with this fragment's
            // resources.
            val bitmap = savedInstanceState.getParcelable<Bitmap>(SAVE_STATE_ICON)
            icon = bitmap?.let { BitmapDrawable(resources, it) }
        }

        val builder = BaseAlertDialogBuilder(
            requireContext(),
            R.style.ThemeOverlay_MaterialAlertDialog_Centered_FullWidthButtons
        ).setTitle(title).setIcon(icon).setPositiveButton(positiveText, this)
            .setNegativeButton(negativeText, this)

        // If a content view exists it is bound and used, and the message is dropped; otherwise the
        // message fills the dialog body.
        val contentView = onCreateDialogView(requireContext())
        if (contentView != null) {
            onBindDialogView(contentView)
            builder.setView(contentView)
        } else {
            builder.setMessage(message)
        }

        // Called after the builder is configured, so whatever it sets overrides the title, buttons
        // or content set above.
        onPrepareDialogBuilder(builder)

        val dialog = builder.create()
        // Checked after create because the keyboard request works on the created dialog's window.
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
