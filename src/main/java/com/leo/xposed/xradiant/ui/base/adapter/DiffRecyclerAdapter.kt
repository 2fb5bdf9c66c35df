/*
 * Generic RecyclerView adapter that keeps its rows in items and updates them through a DiffUtil
 * pass in setItems. Subclasses supply the binding factory and bindItem, and grid layouts get
 * DiffSpanSizeLookup on attach.
 */
package com.leo.xposed.xradiant.ui.base.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * Every row has the same view type and wraps createViewBinding output in an ItemViewHolder.
 * setItems replaces the rows and notifies only the changes.
 */
abstract class DiffRecyclerAdapter<ITEM, VB : ViewBinding> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun createViewBinding(parent: ViewGroup): VB
    abstract fun bindItem(holder: ItemViewHolder, viewBinding: VB)

    val items = arrayListOf<ITEM>()

    fun setItems(newItems: List<ITEM>) {
        // The old rows are snapshotted with toList because items is cleared before dispatch; the
        // diff runs synchronously on the calling thread and is dispatched only after the swap, so
        // item counts match.
        val result = DiffUtil.calculateDiff(SetItemsDiffCallback(items.toList(), newItems))
        items.clear()
        items.addAll(newItems)
        result.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemViewHolder
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        holder as ItemViewHolder
        // RecyclerView binds through this payload overload, so this is where bindItem runs; it
        // gets only the holder and its binding, with no item or position.
        bindItem(holder, holder.binding as VB)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = 0

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            layoutManager.spanSizeLookup = DiffSpanSizeLookup(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ItemViewHolder(
            createViewBinding(parent)
        )

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder as ItemViewHolder)
    }
}
