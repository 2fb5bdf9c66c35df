package com.leo.xposed.xradiant.ui.base.adapter

import androidx.recyclerview.widget.DiffUtil

/**
 * DiffUtil reads both list sizes first, then compares position pairs. It asks for a payload only
 * when items match but their contents differ. Rows are the same row and unchanged when they are
 * equal.
 */
class SetItemsDiffCallback(private val oldItems: List<Any?>, private val newItems: List<Any?>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition] == newItems[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition] == newItems[newItemPosition]
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return null
    }

}
