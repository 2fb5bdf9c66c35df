/*
 * Gives every adapter position a span of one in a GridLayoutManager.
 */
package com.leo.xposed.xradiant.ui.base.adapter

import androidx.recyclerview.widget.GridLayoutManager

class DiffSpanSizeLookup(private val adapter: DiffRecyclerAdapter<*, *>) :
    GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        return 1
    }
}
