package com.leo.xposed.xradiant.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * A dialog fragment showing the layout [layoutId] (0: the subclass builds its view).
 */
open class BaseDialogFragment(@LayoutRes private val layoutId: Int) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        if (layoutId != 0) inflater.inflate(layoutId, container, false) else super.onCreateView(inflater, container, savedInstanceState)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onFragmentCreated()
    }

    /** Called once the view exists. */
    open fun onFragmentCreated() {}

    /** Runs [block] off the main thread for as long as this fragment lives. */
    fun execute(block: suspend CoroutineScope.() -> Unit): CoroutineRunner =
        CoroutineRunner.async(lifecycleScope, Dispatchers.IO, block = block)
}
