/*
 * Reads the runtime info row named "token", whose data field holds the stored token.
 */
package com.leo.xposed.xradiant.ui.login

import unnamed.AppDatabase


class LoginActivityRunDefFetch {
    suspend operator fun invoke() = AppDatabase.getInstance().runtimeInfoDao.getByName("token")
}
