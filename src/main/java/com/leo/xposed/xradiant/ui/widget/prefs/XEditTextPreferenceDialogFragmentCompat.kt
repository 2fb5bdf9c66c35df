/*
 * Replaces the default dialog of an edit-text preference with one built by BaseAlertDialogBuilder
 * in the centred full-width-buttons style. On a fresh start, the title, button texts, message and
 * icon come from the DialogPreference whose key is in the arguments. After a restore, they come
 * from the saved state bundle. A non-bitmap icon is drawn into a bitmap first. The parent's dialog
 * view, or else the message, fills the body, and the soft keyboard is requested when the parent
 * says it is needed.
 */
package com.leo.xposed.xradiant.ui.widget.prefs

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi
import androidx.preference.DialogPreference
import androidx.preference.EditTextPreferenceDialogFragmentCompat
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.base.BaseAlertDialogBuilder

class XEditTextPreferenceDialogFragmentCompat : EditTextPreferenceDialogFragmentCompat() {
    /**
     * Bundle keys that onCreateDialog reads when a saved state is present.
     */
    val SAVE_STATE_TITLE = "PreferenceDialogFragment.title"
    val SAVE_STATE_POSITIVE_TEXT = "PreferenceDialogFragment.positiveText"
    val SAVE_STATE_NEGATIVE_TEXT = "PreferenceDialogFragment.negativeText"
    val SAVE_STATE_MESSAGE = "PreferenceDialogFragment.message"
    val SAVE_STATE_LAYOUT = "PreferenceDialogFragment.layout"
    val SAVE_STATE_ICON = "PreferenceDialogFragment.icon"
    
    /**
     * On API 30 and later, the window's insets controller shows the keyboard directly. Earlier
     * versions use the parent's scheduled show, which is a restricted API, hence the lint
     * suppression.
     */
    @SuppressLint("RestrictedApi")
    private fun requestInputMethod(dialog: Dialog) {
        val window = dialog.window
        if (Build.VERSION.SDK_INT >= 30) {
            Api30Impl.showIme(window!!)
        } else {
            scheduleShowSoftInput()
        }
    }
    
    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var dialogTitle: CharSequence? = null
        var positiveButtonText: CharSequence? = null
        var negativeButtonText: CharSequence? = null
        var dialogMessage: CharSequence? = null
        var dialogIcon: Drawable? = null
        // Creation fails with IllegalStateException unless the target fragment can look up
        // preferences by key.
        val fragment = targetFragment
        as? DialogPreference.TargetFragment
            ?: throw IllegalStateException("Target fragment must implement TargetFragment interface")
        
        if (savedInstanceState == null) {
            val key = requireArguments().getString(ARG_KEY)
            // A null key is looked up as "". If no preference matches, every field stays null and
            // the dialog has no title, buttons or icon.
            val dialogPreference = fragment.findPreference(key ?: "") as DialogPreference?
            dialogTitle = dialogPreference?.dialogTitle
            positiveButtonText = dialogPreference?.positiveButtonText
            negativeButtonText = dialogPreference?.negativeButtonText
            dialogMessage = dialogPreference?.dialogMessage
            
            if (dialogPreference != null) {
                dialogIcon = dialogPreference.dialogIcon
            }
            // Non-bitmap drawables, such as vectors, are rasterised at their intrinsic size onto
            // an ARGB_8888 bitmap, which gives the icon a bitmap form in every case.
            dialogIcon = if (dialogIcon == null || dialogIcon is BitmapDrawable) {
                dialogIcon as BitmapDrawable?
            } else {
                val bitmap = Bitmap.createBitmap(
                    dialogIcon.intrinsicWidth,
                    dialogIcon.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                dialogIcon.setBounds(0, 0, canvas.width, canvas.height)
                dialogIcon.draw(canvas)
                BitmapDrawable(resources, bitmap)
            }
        } else {
            dialogTitle = savedInstanceState.getCharSequence(SAVE_STATE_TITLE)
            positiveButtonText = savedInstanceState.getCharSequence(SAVE_STATE_POSITIVE_TEXT)
            negativeButtonText = savedInstanceState.getCharSequence(SAVE_STATE_NEGATIVE_TEXT)
            dialogMessage = savedInstanceState.getCharSequence(SAVE_STATE_MESSAGE)
            // Only a saved icon bitmap is rebuilt into a drawable; a missing one leaves the dialog
            // without an icon.
            val bitmap =
                savedInstanceState.getParcelable(SAVE_STATE_ICON) as Bitmap?
            if (bitmap != null) {
                dialogIcon = BitmapDrawable(resources, bitmap)
            }
        }
        
        // Both buttons report to this fragment, so the parent class records which button was
        // pressed.
        val builder = BaseAlertDialogBuilder(
            requireContext(),
            R.style.ThemeOverlay_MaterialAlertDialog_Centered_FullWidthButtons
        )
            .setTitle(dialogTitle)
            .setIcon(dialogIcon)
            .setPositiveButton(positiveButtonText, this)
            .setNegativeButton(negativeButtonText, this)
        
        // When the parent supplies a dialog view, it is bound and used, and the message is not
        // shown.
        val dialogView = onCreateDialogView(requireContext())
        if (dialogView != null) {
            onBindDialogView(dialogView)
            builder.setView(dialogView)
        } else {
            builder.setMessage(dialogMessage)
        }
        
        // The parent's hook runs before create, so its changes to the builder apply to the dialog.
        onPrepareDialogBuilder(builder)
        val dialog = builder.create()
        if (needInputMethod()) {
            requestInputMethod(dialog)
        }
        return dialog
    }
    
    /**
     * API 30 calls are kept in a separate object so they are only reached after the SDK check in
     * requestInputMethod.
     */
    @RequiresApi(30)
    object Api30Impl {
        @DoNotInline
        fun showIme(dialogWindow: Window) {
            val windowInsetsController = dialogWindow.decorView.windowInsetsController
            windowInsetsController!!.show(WindowInsets.Type.ime())
        }
    }
    
    companion object {
        fun newInstance(key: String?): XEditTextPreferenceDialogFragmentCompat {
            val fragment = XEditTextPreferenceDialogFragmentCompat()
            val args = Bundle(1)
            // onCreateDialog reads ARG_KEY to find the preference.
            args.putString(ARG_KEY, key)
            fragment.arguments = args
            return fragment
        }
    }
}
