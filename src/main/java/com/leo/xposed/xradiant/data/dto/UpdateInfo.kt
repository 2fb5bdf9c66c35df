/*
 * Pairs a version number with its description for update logs.
 */
package com.leo.xposed.xradiant.data.dto

data class UpdateInfo(
    val version: Int,
    val desc: String
)
