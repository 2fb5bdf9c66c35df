/*
 * Loads the child menus, actions, users and user actions of one menu from the app database and
 * publishes them as LiveData. The three independent queries start together, and the user-action
 * query waits for the actions because it is keyed by their ids. All four values are set on the
 * main thread with userActions last, and a failure shows a toast instead.
 */
package com.leo.xposed.xradiant.ui.home

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.Menu
import com.leo.xposed.xradiant.data.entities.User
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import com.leo.xposed.xradiant.ui.base.BaseViewModel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import unnamed.AppDatabase
import unnamed.runOnMain
import unnamed.toast

class ChildViewModel(application: Application) : BaseViewModel(application) {
    private val _actions = MutableLiveData<List<Action>>()
    val actions = _actions
    private val _menus = MutableLiveData<List<Menu>>()
    val menus = _menus
    private val _users = MutableLiveData<List<User>>()
    val users = _users
    private val _userActions = MutableLiveData<List<UserAction>>()
    val userActions = _userActions
    fun initData(menuId:Long) {

        CoroutineRunner.async(viewModelScope, Dispatchers.IO, CoroutineStart.DEFAULT, Dispatchers.Main) {
            val menuDeferred = async { AppDatabase.getInstance().getMenuDao().findByParentId(menuId) }
            val actionsDeferred = async { AppDatabase.getInstance().getActionDao().findByMenuId(menuId) }
            val userDeferred = async { AppDatabase.getInstance().getUserDao().getList() }

            val actions = actionsDeferred.await()
            // Started only after the actions arrive, since its input is their ids, while the menu
            // and user queries keep running.
            val userActionsDeferred =
                async { AppDatabase.getInstance().getUserActionDao().getByIds(actions.map { it.id }) }


            val menus = menuDeferred.await()
            val users = userDeferred.await().toMutableList()
            val userActions = userActionsDeferred.await()
            // Publish the loaded data on the UI thread
            runOnMain {
                // userActions must be set after the other three: its observer reads menus and
                // actions, so publishing it earlier would build the screen from stale or empty
                // lists.
                _actions.value = actions
                _menus.value = menus
                _users.value = users
                _userActions.value = userActions
            }
        }.onError {

            // The toast appends the exception message, which can be null.
            context.toast("获取数据失败${it.message}")
        }
    }

}
