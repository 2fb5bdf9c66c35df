/*
 * Supplies LoginViewModel to ViewModelProvider, wiring a new LoginRepository over a new
 * LoginDataSource on every create call.
 */
package com.leo.xposed.xradiant.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.leo.xposed.xradiant.ui.login.data.LoginDataSource
import com.leo.xposed.xradiant.ui.login.data.LoginRepository

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 * Required given LoginViewModel has a non-empty constructor
 */
class LoginViewModelFactory : ViewModelProvider.Factory {

    /**
     * T is erased at runtime, so the cast cannot be checked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also matches requests for a supertype such as ViewModel itself.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(
                loginRepository = LoginRepository(
                    dataSource = LoginDataSource()
                )
            ) as T
        }
        // Any other class request fails here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
