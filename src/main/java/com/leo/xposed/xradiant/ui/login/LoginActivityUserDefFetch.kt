package com.leo.xposed.xradiant.ui.login

import unnamed.appDatabase

/**
 * Loads the stored user, or null when none is saved.
 */
class LoginActivityUserDefFetch {
    suspend operator fun invoke() = appDatabase().userDao.getUser()
}
