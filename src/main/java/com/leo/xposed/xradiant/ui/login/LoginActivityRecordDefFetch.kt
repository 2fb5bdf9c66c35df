/*
 * Tells whether a task record named after the login record exists for today.
 */
package com.leo.xposed.xradiant.ui.login

import unnamed.AppDatabase


class LoginActivityRecordDefFetch constructor(val activity: LoginActivity) {
    suspend operator fun invoke() = AppDatabase.getInstance().taskRecordDao.hasToday(activity.recordName)
}
