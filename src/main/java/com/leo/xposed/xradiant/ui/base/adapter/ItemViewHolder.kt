/*
 * ViewHolder that keeps the row's ViewBinding and uses its root as itemView.
 */
package com.leo.xposed.xradiant.ui.base.adapter

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

class ItemViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)
