/*
 * Reads the stored user whose id and encoded password fill the login form.
 */
package com.leo.xposed.xradiant.ui.login

import unnamed.AppDatabase


class LoginActivityUserDefFetch {
    suspend operator fun invoke() = AppDatabase.getInstance().userDao.getUser()
}
