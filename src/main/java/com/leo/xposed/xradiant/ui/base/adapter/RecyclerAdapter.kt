/*
 * Generic RecyclerView adapter whose positions run headers, then items, then footers.
 * getItemViewType encodes headers and footers as reserved view types, and onCreateViewHolder maps
 * those back to factories in headerViews and footerViews. onBindViewHolder binds only the item
 * range through bindItem. submitList replaces items and refreshes the whole list.
 */
package com.leo.xposed.xradiant.ui.base.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import unnamed.LongClickHandler
import unnamed.LongClickListener

abstract class RecyclerAdapter<ITEM, VB : ViewBinding>(
    context: Context,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    protected val inflater: LayoutInflater = LayoutInflater.from(context)
    abstract fun createViewBinding(parent: ViewGroup): VB
    abstract fun initViewHolder(holder: ItemViewHolder, viewBinding: VB)
    abstract fun bindItem(
        holder: ItemViewHolder,
        viewBinding: VB,
        item: ITEM,
        payloads: List<Any>
    )

    /**
     * Keyed by view type; each entry builds the binding for one header.
     */
    private val headerViews =
        lazy { SparseArray<(ViewGroup) -> ViewBinding>() }

    private val footerViews =
        lazy { SparseArray<(ViewGroup) -> ViewBinding>() }

    val items = arrayListOf<ITEM>()
    fun getHeaderCount() = headerViews.value.size()

    var longClickListener: LongClickListener? = null

    /**
     * Unlike DiffRecyclerAdapter.setItems, this rebinds every row with no change animation.
     */
    fun submitList(list: List<ITEM>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemViewHolder
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        holder as ItemViewHolder
        // With 2 headers and 5 items, positions 0–1 are headers, 2–6 map to items 0–4 and 7 onward
        // are footers; only the item range reaches bindItem.
        if (holder.layoutPosition < getHeaderCount()) return
        if (holder.layoutPosition >= items.size + getHeaderCount()) return
        val item: ITEM =
            items.getOrNull(holder.layoutPosition - getHeaderCount()) ?: return
        bindItem(holder, holder.binding as VB, item, payloads)
    }

    override fun getItemCount(): Int = items.size + getHeaderCount() + footerViews.value.size()

    // Header view types start at Int.MIN_VALUE, footer view types at Int.MAX_VALUE - 999
    override fun getItemViewType(position: Int): Int {
        // Position 1 gives Int.MIN_VALUE + 1; with 2 headers and 5 items, position 7 gives
        // Int.MAX_VALUE - 999, the first footer.
        if (position < getHeaderCount()) {
            return Int.MIN_VALUE + position
        }
        if (position >= items.size + getHeaderCount()) {
            return (Int.MAX_VALUE - 999 - items.size - getHeaderCount() + position)
        }
        if (items.getOrNull(position - getHeaderCount()) != null) {
            getHeaderCount()
        }
        return DEFAULT_VIEW_TYPE
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            layoutManager.spanSizeLookup = RecyclerSpanSizeLookup(this)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Header types are the lowest values, so anything below Int.MIN_VALUE plus the header
        // count is a header key.
        if (viewType < Int.MIN_VALUE + getHeaderCount()) {
            return ItemViewHolder(
                headerViews.value[viewType]
                    .invoke(parent)
            )
        }

        // Footer types start at Int.MAX_VALUE - 999; an item view type at or above that would be
        // treated as a footer.
        if (viewType >= Int.MAX_VALUE - 999) {
            return ItemViewHolder(
                footerViews.value[viewType]
                    .invoke(parent)
            )
        }

        val holder = ItemViewHolder(
            createViewBinding(parent)
        )
        initViewHolder(holder, holder.binding as VB)
        // The long-click handler is attached only at creation, so holders made before
        // longClickListener is set get none.
        if (longClickListener != null) {
            holder.itemView.setOnLongClickListener(LongClickHandler(3, this, holder))
        }

        return holder
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder as ItemViewHolder)
    }

    companion object {
        const val DEFAULT_VIEW_TYPE = 0
    }
}
