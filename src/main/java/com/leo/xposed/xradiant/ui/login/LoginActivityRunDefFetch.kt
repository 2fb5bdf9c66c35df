package com.leo.xposed.xradiant.ui.login

import unnamed.appDatabase

/**
 * Reads the runtime row named "token"; null when absent.
 */
class LoginActivityRunDefFetch {
    suspend operator fun invoke() = appDatabase().runtimeInfoDao.getByName("token")
}
