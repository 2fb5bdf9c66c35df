/*
 * Binds each matching Action to a list row, showing its title, its description and the chain of
 * menu titles that leads to it.
 */
package com.leo.xposed.xradiant.ui.home

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.entities.Action
import unnamed.AppDatabase

class HomeSearchResultAdapter(layoutResId: Int) :
    BaseQuickAdapter<Action, BaseViewHolder>(layoutResId) {
    override fun convert(holder: BaseViewHolder, item: Action) {
        holder.setText(R.id.tv_title, item.title)
        holder.setText(R.id.tv_description, item.description ?: "")
        val titles = mutableListOf<String>()
        var menuId = item.menuId
        // Walks parent links until the -100 sentinel, prepending each title so the path reads from
        // the top down; a menu id the database cannot find stops the walk early. For example, menu
        // B whose parent A has parent -100 gives "A > B".
        while (menuId != -100L) {
            val menuEntity = AppDatabase.getInstance().menuDao.findById(menuId) ?: break
            titles.add(0, menuEntity.title)
            menuId = menuEntity.parentId
        }
        // If no menu at all could be resolved, the row shows the fixed fallback label instead of
        // an empty path.
        val menuInfo = if (titles.isEmpty()) "未知位置" else titles.joinToString(" > ")
        holder.setText(R.id.tv_menu_info, "位于: $menuInfo")
    }
}
