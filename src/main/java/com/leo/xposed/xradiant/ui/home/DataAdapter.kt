/*
 * Renders any item as one text cell by passing it to the toJson call on GsonProvider's shared
 * instance and putting the resulting string into dataExplained.
 */
package com.leo.xposed.xradiant.ui.home

import android.content.Context
import android.view.ViewGroup
import com.leo.xposed.xradiant.databinding.LayoutDataBinding
import com.leo.xposed.xradiant.ui.base.adapter.ItemViewHolder
import com.leo.xposed.xradiant.ui.base.adapter.RecyclerAdapter
import unnamed.GsonProvider

class DataAdapter(context: Context) : RecyclerAdapter<Any, LayoutDataBinding>(context) {
  /**
   * attachToRoot is false because the recycler view adds the row view itself.
   */
  override fun createViewBinding(vg: ViewGroup): LayoutDataBinding {
    return LayoutDataBinding.inflate(inflater, vg, false)
  }
  override fun initViewHolder(holder: ItemViewHolder, binding: LayoutDataBinding) {
  }
  override fun bindItem(holder: ItemViewHolder, binding: LayoutDataBinding, item: Any, payloads: List<Any>) {
    val json = GsonProvider.get().toJson(item)
    binding.dataExplained.text = json
  }
}
