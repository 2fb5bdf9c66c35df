/*
 * Opens ChildActivity with this menu's id as parentId and its title, but only when the menu has
 * child menus or actions; otherwise it shows an under-construction toast.
 */
package com.leo.xposed.xradiant.ui.base

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import com.leo.xposed.xradiant.data.entities.Menu
import com.leo.xposed.xradiant.ui.home.ChildActivity
import unnamed.AppContext
import unnamed.AppDatabase
import unnamed.ToastUtils

suspend fun Menu.openMenuChild(fragment: BasePreferenceFragment) {
    if (AppDatabase.getInstance().menuDao.hasChild(id) || AppDatabase.getInstance().actionDao.hasByMenuId(id)) {
        val context: Context = AppContext.get()
        val intent = Intent(context, ChildActivity::class.java)
        // The context comes from AppContext rather than an activity, so the new-task flag is set
        // before starting the activity.
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("parentId", this.id)
        intent.putExtra("title", this.title)
        context.startActivity(intent)
    }else{
        ToastUtils.show(fragment,"功能正在建设中，客官莫急~~")
    }
}
