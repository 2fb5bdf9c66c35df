/*
 * Gives every position, whether header, item or footer, a span of one in a GridLayoutManager.
 */
package com.leo.xposed.xradiant.ui.base.adapter

import androidx.recyclerview.widget.GridLayoutManager

class RecyclerSpanSizeLookup(private val adapter: RecyclerAdapter<*, *>) :
    GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        adapter.getItemViewType(position)
        return 1
    }
}
