package com.leo.xposed.xradiant.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MenuRes
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import unnamed.JsonUtil

/**
 * A fragment whose view is the binding VB (its type argument), inflated in onCreateView.
 */
open class BaseFragment<VB : ViewBinding> : Fragment() {

    lateinit var binding: VB

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = JsonUtil.inflate(this, inflater)
        return binding.root
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewBinding> requireBinding(): T = binding as T

    /**
     * The toolbar's title and tooltips, and its menu (-1: none). A fragment that is a MenuProvider
     * gets the menu's clicks and prepares it.
     */
    fun setupToolbar(toolbar: MaterialToolbar, toolTipsView: View, title: String, @MenuRes menuRes: Int) {
        toolbar.title = title
        toolbar.tooltipText = title
        toolTipsView.tooltipText = title
        if (menuRes != -1) {
            toolbar.inflateMenu(menuRes)
            if (this is MenuProvider) {
                toolbar.setOnMenuItemClickListener(::onMenuItemSelected)
                onPrepareMenu(toolbar.menu)
            }
        }
    }
}
