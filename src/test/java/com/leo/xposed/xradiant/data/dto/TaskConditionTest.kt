package com.leo.xposed.xradiant.data.dto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppContext

@RunWith(RobolectricTestRunner::class)
class TaskConditionTest {
    @Before
    fun setUp() = AppContext.init(RuntimeEnvironment.getApplication())

    private fun test(var1: String, op: String, var2: String, env: Map<String, Any?>) =
        TaskCondition(var1, op, var2).test(env)

    @Test
    fun equalityComparesTextAndNullValuesAreTheTextNull() {
        val env = mapOf("a" to "5", "b" to "5", "c" to "6", "n" to null)
        assertTrue(test("a", "==", "b", env))
        assertTrue(test("a", "=", "b", env))
        assertTrue(test("a", "!=", "c", env))
        assertTrue(test("n", "==", "null", env))
    }

    @Test
    fun orderingComparesDigitStringsAsNumbersAndOthersAsText() {
        val env = mapOf("ten" to "10", "nine" to "9", "big" to "123456789012345678901234567890", "x" to "b", "y" to "a")
        assertTrue(test("ten", ">", "nine", env))
        assertFalse(test("ten", "<", "nine", env))
        assertTrue(test("big", ">=", "ten", env))
        assertTrue(test("nine", "<=", "nine", env))
        // "+5" is not a number: text comparison, where "+5" < "4"
        assertTrue(test("plus", "<", "four", mapOf("plus" to "+5", "four" to "4")))
        assertTrue(test("x", ">", "y", env))
        // A value that is no String (a number in env) is compared through its text, with no cast error.
        assertTrue(test("n", ">", "nine", mapOf("n" to 10, "nine" to "9")))
    }

    @Test
    fun inWorksWithListsBracketTextAndSubstrings() {
        assertTrue(test("v", "in", "list", mapOf("v" to "b", "list" to listOf("a", "b"))))
        assertFalse(test("v", "in", "list", mapOf("v" to "1", "list" to listOf(1, 2))))
        assertTrue(test("v", "in", "text", mapOf("v" to "b", "text" to "[a, b, c]")))
        assertFalse(test("v", "in", "text", mapOf("v" to "ab", "text" to "[a, b]")))
        assertTrue(test("v", "in", "text", mapOf("v" to "ell", "text" to "hello")))
    }

    @Test
    fun unknownOperatorAndBadInRightSideThrow() {
        val env = mapOf("a" to "1", "b" to 2)
        assertEquals(
            "unknown operator: ~",
            runCatching { test("a", "~", "a", env) }.exceptionOrNull()?.message
        )
        assertTrue(runCatching { test("a", "in", "b", env) }.exceptionOrNull() is IllegalArgumentException)
    }
}
