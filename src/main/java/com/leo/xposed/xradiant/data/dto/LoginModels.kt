package com.leo.xposed.xradiant.data.dto

import com.leo.xposed.xradiant.data.entities.User

/** The login request: the password is already encoded; captcha is the key of the captcha shown. */
data class LoginInfoDto(
    val username: String,
    val password: String,
    val verificationCode: String?,
    val captcha: String?,
)

/** The login reply's data. */
data class LoggedInUser(
    val userId: String,
    val token: String,
    val urIds: String? = null,
    val userInfo: User? = null,
)

/** Validation state of the login form; the errors are string resource ids. */
data class LoginFormState(
    val usernameError: Int? = null,
    val passwordError: Int? = null,
    val isDataValid: Boolean = false,
)
