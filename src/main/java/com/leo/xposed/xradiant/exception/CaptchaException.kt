/*
 * Exception that carries a message and, through its parent, records no stack trace.
 */
package com.leo.xposed.xradiant.exception

open class CaptchaException(msg: String) : NoStackTraceException(msg)
