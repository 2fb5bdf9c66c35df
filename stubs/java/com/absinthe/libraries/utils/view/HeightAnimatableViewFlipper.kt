/*
 * Stand-in for the library com.absinthe.libraries.utils, which no package registry serves: only
 * the members this app calls, written from its callers.
 */
package com.absinthe.libraries.utils.view

import android.content.Context
import android.view.View
import android.widget.ViewFlipper

/**
 * A ViewFlipper whose height follows the child on display (only that child is measured), so
 * switching children changes its height.
 */
class HeightAnimatableViewFlipper(context: Context) : ViewFlipper(context) {
    init {
        measureAllChildren = false
    }

    val displayedChildView: View?
        get() = getChildAt(displayedChild)

    /** Shows [view], one of the children, with the flipper's in and out animations. */
    fun show(view: View) {
        val index = indexOfChild(view)
        if (index >= 0 && index != displayedChild) displayedChild = index
    }
}
