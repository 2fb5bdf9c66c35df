/*
 * Runs initData when storage permission is granted.
 */
package com.leo.xposed.xradiant.ui.login

class LoginActivityOnCreateFunction(private val activity: LoginActivity) {
    operator fun invoke() {
        activity.initData()
    }
}
