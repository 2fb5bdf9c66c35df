package com.leo.xposed.xradiant.data.dto

/** The backend's reply envelope: code 200 ok, 403 not logged in, 511 captcha wrong. */
data class ResponseBody<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null,
)
