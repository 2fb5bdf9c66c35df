/*
 * Stand-in for the library com.absinthe.libraries.utils, which no package registry serves: only
 * the members this app calls, written from its callers.
 */
package com.absinthe.libraries.utils.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.absinthe.libraries.utils.view.BottomSheetHeaderView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet whose content view is built in code: [initRootView] builds it (then reachable as
 * [root]), [init] wires it up, [getHeaderView] is its header.
 */
abstract class BaseBottomSheetViewDialogFragment<T : View> : BottomSheetDialogFragment() {
    private var _root: T? = null

    /** The content view, from onCreateView until onDestroyView. */
    val root: T
        get() = _root ?: throw IllegalStateException("The sheet's view does not exist")

    /** The height the sheet opens at, as a share of the screen height (0: the sheet's default). */
    var maxPeekHeightPercentage = 0f

    abstract fun initRootView(): T

    abstract fun init()

    abstract fun getHeaderView(): BottomSheetHeaderView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = initRootView()
        _root = view
        init()
        return view
    }

    override fun onStart() {
        super.onStart()
        val behavior = (dialog as? BottomSheetDialog)?.behavior ?: return
        if (maxPeekHeightPercentage > 0f) {
            behavior.peekHeight = (resources.displayMetrics.heightPixels * maxPeekHeightPercentage).toInt()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _root = null
    }
}
