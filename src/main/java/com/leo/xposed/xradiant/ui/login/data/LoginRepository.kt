package com.leo.xposed.xradiant.ui.login.data

import com.leo.xposed.xradiant.data.dto.LoggedInUser
import com.leo.xposed.xradiant.data.dto.LoginInfoDto

/** Logs in through the data source; the screen saves the user it returns. */
class LoginRepository(private val dataSource: LoginDataSource) {
    suspend fun login(dto: LoginInfoDto): Result<LoggedInUser?> = dataSource.login(dto)
}
