package com.leo.xposed.xradiant.data.dto

import unnamed.AppLog
import unnamed.ExpressionEvaluator

/**
 * Only an optional minus sign and digits count, so "+5", "1.5" or " 7" fall back to text
 * comparison.
 */
fun isNumber(str: String): Boolean = "-?[0-9]+".toRegex().matches(str)


fun TaskCondition.test(env: Map<String, Any?>): Boolean {
    // A key present in env is looked up directly; anything else is evaluated as an expression
    val str: Any =
        if (env.containsKey(var1)) env[var1] ?: "null"
        else ExpressionEvaluator.evaluate(var1, env) ?: "null"
    // A missing or null value becomes the text "null", so comparing against "null" matches it.
    val str2: Any =
        if (env.containsKey(var2)) env[var2] ?: "null"
        else ExpressionEvaluator.evaluate(var2, env) ?: "null"
    AppLog.log("test: $str $operator $str2")
    return when (operator) {
        "=", "==" -> str.toString() == str2.toString()
        "!=" -> str.toString() != str2.toString()
        ">" -> {
            // Values of any type are compared through their text, so a number 10 counts as "10".
            if (isNumber(str.toString()) and isNumber(str2.toString())) {
                // BigInteger avoids overflow on long digit strings; "10" > "9" is true here but
                // false as text.
                str.toString().toBigInteger() > str2.toString().toBigInteger()
            } else {
                str.toString() > str2.toString()
            }
        }

        "<" -> {
            if (isNumber(str.toString()) and isNumber(str2.toString())) {
                str.toString().toBigInteger() < str2.toString().toBigInteger()
            } else {
                str.toString() < str2.toString()
            }
        }

        ">=" -> {
            if (isNumber(str.toString()) and isNumber(str2.toString())) {
                str.toString().toBigInteger() >= str2.toString().toBigInteger()
            } else {
                str.toString() >= str2.toString()
            }
        }

        "<=" -> {
            if (isNumber(str.toString()) and isNumber(str2.toString())) {
                str.toString().toBigInteger() <= str2.toString().toBigInteger()
            } else {
                str.toString() <= str2.toString()
            }
        }

        "in" -> when (str2) {
            is Iterable<*> -> {
                // Uses equals, so the number 1 does not match the string "1".
                str2.contains(str)
            }

            is String -> {
                // "[a, b, c]" is treated as a list of trimmed items, otherwise a substring check
                if (str2.startsWith("[") && str2.endsWith("]")) {
                    // "[a, b]" gives items "a" and "b"; "[]" gives one empty item.
                    str2.substring(1, str2.length - 1)
                        .split(",").map { it.trim() }
                        .contains(str.toString())
                } else {
                    str2.contains(str.toString())
                }
            }

            else -> {
                throw IllegalArgumentException("var2 must be Iterable or String")
            }
        }

        else -> throw IllegalArgumentException("unknown operator: $operator")
    }
}
