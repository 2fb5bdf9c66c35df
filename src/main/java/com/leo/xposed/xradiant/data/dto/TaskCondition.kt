/*
 * Holds two operands and an operator, evaluated by the test extension.
 */
package com.leo.xposed.xradiant.data.dto

data class TaskCondition(
    val var1: String,
    val operator: String,
    val var2: String
)
