/*
 * Exception whose stack capture is replaced with a shared empty array, so creating or throwing one
 * never walks the call stack.
 */
package com.leo.xposed.xradiant.exception

open class NoStackTraceException : Exception {
    companion object {
        @JvmField
        val EMPTY_STACK_TRACE = arrayOf<StackTraceElement>()
    }

    constructor(message: String) : super(message)

    /**
     * Final, so subclasses cannot bring stack capture back.
     */
    final override fun fillInStackTrace(): Throwable {
        stackTrace = EMPTY_STACK_TRACE
        return this
    }
}
