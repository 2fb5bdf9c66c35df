/*
 * Open exception with no message; callers tell it apart only by its type.
 */
package com.leo.xposed.xradiant.exception

open class NoLoginException : Exception()
