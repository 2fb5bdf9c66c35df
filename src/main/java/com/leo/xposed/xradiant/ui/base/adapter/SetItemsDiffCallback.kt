package com.leo.xposed.xradiant.ui.base.adapter

import androidx.recyclerview.widget.DiffUtil

/**
 * DiffUtil reads both list sizes first, then compares position pairs. It asks for a payload only
 * when items match but their contents differ.
 */
class SetItemsDiffCallback : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        throw NullPointerException()
    }

    override fun getNewListSize(): Int {
        throw NullPointerException()
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        throw NullPointerException()
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        throw NullPointerException()
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        throw NullPointerException()
    }

}
