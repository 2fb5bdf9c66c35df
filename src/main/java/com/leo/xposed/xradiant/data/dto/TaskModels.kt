/*
 * Evaluates a TaskCondition against an environment map: each operand is resolved to a value, then
 * compared using the condition's operator. Equality compares text, while ordering operators
 * compare as big integers when both texts are whole numbers and as strings otherwise. The "in"
 * operator checks membership in a collection, an item in a bracketed list string, or a substring.
 * Unknown operators and unsupported "in" targets throw IllegalArgumentException.
 */
package com.leo.xposed.xradiant.data.dto

import unnamed.AppLog
import unnamed.ExpressionEvaluator

/**
 * Matches only an optional minus and digits across the whole text, so "3.5" and "+4" fall back to
 * string comparison.
 */
fun isNumber(text: String): Boolean = "-?[0-9]+".toRegex().matches(text)


fun TaskCondition.test(env: Map<String, Any?>): Boolean {
    // A key present in env is looked up directly; anything else is evaluated as an expression
    val value1: Any =
        if (env.containsKey(var1)) env[var1] ?: "null"
        else ExpressionEvaluator.evaluate(var1, env) ?: "null"
    // A null lookup or null evaluation becomes the text "null", so comparing either operand with
    // "null" succeeds.
    val value2: Any =
        if (env.containsKey(var2)) env[var2] ?: "null"
        else ExpressionEvaluator.evaluate(var2, env) ?: "null"
    AppLog.info("test: $value1 $operator $value2")
    return when (operator) {
        "=", "==" -> value1.toString() == value2.toString()
        "!=" -> value1.toString() != value2.toString()
        ">" -> {
            // Values of any type are compared through their text, so a number 10 counts as "10".
            if (isNumber(value1.toString()) and isNumber(value2.toString())) {
                // BigInteger handles digit strings of any length; 10 > 9 is true here, though "10"
                // > "9" is false as text.
                value1.toString().toBigInteger() > value2.toString().toBigInteger()
            } else {
                value1.toString() > value2.toString()
            }
        }

        "<" -> {
            if (isNumber(value1.toString()) and isNumber(value2.toString())) {
                value1.toString().toBigInteger() < value2.toString().toBigInteger()
            } else {
                value1.toString() < value2.toString()
            }
        }

        ">=" -> {
            if (isNumber(value1.toString()) and isNumber(value2.toString())) {
                value1.toString().toBigInteger() >= value2.toString().toBigInteger()
            } else {
                value1.toString() >= value2.toString()
            }
        }

        "<=" -> {
            if (isNumber(value1.toString()) and isNumber(value2.toString())) {
                value1.toString().toBigInteger() <= value2.toString().toBigInteger()
            } else {
                value1.toString() <= value2.toString()
            }
        }

        "in" -> when (value2) {
            is Iterable<*> -> {
                // This compares raw values, not text, so Int 1 is not found in a list holding "1".
                value2.contains(value1)
            }

            is String -> {
                // "[a, b, c]" is treated as a list of trimmed items, otherwise a substring check
                if (value2.startsWith("[") && value2.endsWith("]")) {
                    // For example, "[a, b]" yields the items a and b, so "a" matches.
                    value2.substring(1, value2.length - 1)
                        .split(",").map { it.trim() }
                        .contains(value1.toString())
                } else {
                    // For example, "ab" in "cab" is true.
                    value2.contains(value1.toString())
                }
            }

            else -> {
                throw IllegalArgumentException("var2 must be Iterable or String")
            }
        }

        else -> throw IllegalArgumentException("unknown operator: $operator")
    }
}
