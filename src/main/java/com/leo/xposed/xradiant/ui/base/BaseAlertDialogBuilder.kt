/*
 * Extends the Material dialog builder to record whether the device supports window blur, read from
 * system properties by reflection. It also attaches a show listener to each created dialog that
 * has a window.
 */
package com.leo.xposed.xradiant.ui.base

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import unnamed.WindowBlurListener

class BaseAlertDialogBuilder(context: Context, themeResId: Int) :
    MaterialAlertDialogBuilder(context, themeResId) {

    val blurSupported: Boolean

    companion object {

        @Suppress("SameParameterValue")
        private fun getSystemBoolean(key: String): Boolean {
            return try {
                val systemProperties = Class.forName("android.os.SystemProperties")
                systemProperties.getMethod(
                    "getBoolean",
                    String::class.java,
                    Boolean::class.javaPrimitiveType
                ).invoke(systemProperties, key, false) as Boolean
            } catch (_: Exception) {
                false
            }
        }
    }

    init {
        // Blur counts as supported only when background blur is advertised and the disable flag is
        // not set.
        this.blurSupported =
            getSystemBoolean("ro.surface_flinger.supports_background_blur") && !getSystemBoolean(
                "persist.sys.sf.disable_blurs"
            )
    }

    override fun create(): AlertDialog {
        val dialog = super.create()
        // A dialog without a window is returned without the listener.
        val window = dialog.window ?: return dialog
        dialog.setOnShowListener(WindowBlurListener(this, window, 0))
        return dialog
    }
}
