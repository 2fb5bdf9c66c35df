/*
 * Back-press callback that starts disabled and switches itself off again on the first press it
 * handles.
 */
package com.leo.xposed.xradiant.utils.extensions

import androidx.activity.OnBackPressedCallback

class BackStateCallback protected constructor(): OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        isEnabled = false
        throw NullPointerException()
    }
}
