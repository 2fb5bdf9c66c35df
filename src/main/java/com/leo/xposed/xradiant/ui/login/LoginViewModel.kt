/*
 * Runs the login screen's logic: it checks form input into loginFormState and performs the login.
 * Login first asks for storage permissions; only once they are granted does the repository login
 * run on the IO dispatcher. The result or exception is then posted to the main thread through
 * UiTask. The public LiveData fields expose the mutable ones as read-only.
 */
package com.leo.xposed.xradiant.ui.login

import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.LoggedInUser
import com.leo.xposed.xradiant.data.dto.LoginFormState
import com.leo.xposed.xradiant.data.dto.LoginInfoDto
import com.leo.xposed.xradiant.ui.login.data.LoginRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppDatabase
import unnamed.MainThread
import unnamed.PermissionCallback
import unnamed.PermissionRequest
import unnamed.Permissions
import unnamed.UiTask

class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {


    private val mutableFormState = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = mutableFormState

    internal val mutableResult = MutableLiveData<Result<LoggedInUser?>>()
    val loginResult: LiveData<Result<LoggedInUser?>> = mutableResult


    /**
     * If the permission is not granted, nothing in this method runs the login.
     */
    fun login(dto: LoginInfoDto) {
        val onGranted = {
            execute({
                // open the database before the repository touches it
                AppDatabase.instance.openHelper.writableDatabase
                // This call runs on an IO thread, which is why its result is handed to MainThread
                // instead of being set on the LiveData here.
                val loginResult = loginRepository.login(dto)
                MainThread.post(UiTask(12, this@LoginViewModel, loginResult))
            }) { e ->
                MainThread.post(UiTask(13, this@LoginViewModel, e))
            }
        }
        val request = PermissionRequest(1)
        request.addPermissions(*Permissions.STORAGE)
        request.rationale(R.string.file_read_and_write_permissions_not_obtained)
        request.onGranted(PermissionCallback(1, onGranted))
        request.request()
    }

    // Runs the block off the main thread and hands failures to onError
    private fun execute(
        block: suspend CoroutineScope.() -> Unit,
        onError: suspend CoroutineScope.(Throwable) -> Unit
    ) {
        // viewModelScope cancels this job when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                block()
            }
            catch (e: Exception) {
                // Only Exception subclasses get here, so an Error escapes onError.
                onError(e)
            }
        }
    }

    fun loginDataChanged(username: String, password: String) {
        val usernameIsValid = if (username.contains('@')) {
            Patterns.EMAIL_ADDRESS.matcher(username).matches()
        }
        else {
            username.isNotBlank()
        }
        // The username is checked first, so while it is invalid no password error is reported.
        if (!usernameIsValid) {
            mutableFormState.value = LoginFormState(R.string.invalid_username)
        }
        else if (password.length > 5) {
            mutableFormState.value = LoginFormState(isDataValid = true)
        }
        else {
            mutableFormState.value = LoginFormState(passwordError = R.string.invalid_password)

        }

    }

}
