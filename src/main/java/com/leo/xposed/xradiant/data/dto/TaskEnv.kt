/*
 * Describes a named setting with a type, limit, default and description.
 */
package com.leo.xposed.xradiant.data.dto

data class TaskEnv(
    val name: String,
    val type: String,
    val limit: Int,
    val default: String,
    val desc: String
)
