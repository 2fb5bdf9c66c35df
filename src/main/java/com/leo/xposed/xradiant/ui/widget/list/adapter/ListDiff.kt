package com.leo.xposed.xradiant.ui.widget.list.adapter

import androidx.recyclerview.widget.DiffUtil
import com.leo.xposed.xradiant.data.dto.ListItemDto

/** Rows are the same row when their ids match; unchanged when they are equal. */
class ListDiff : DiffUtil.ItemCallback<ListItemDto>() {
    override fun areItemsTheSame(oldItem: ListItemDto, newItem: ListItemDto): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: ListItemDto, newItem: ListItemDto): Boolean = oldItem == newItem
}
