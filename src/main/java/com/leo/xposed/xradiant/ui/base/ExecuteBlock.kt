package com.leo.xposed.xradiant.ui.base

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

// Runs the block with the current coroutine scope as receiver and returns its result.
suspend fun <R> execute(block: suspend CoroutineScope.() -> R): R {
    // Returns only after all children launched in block finish, and rethrows a child's failure.
    return coroutineScope { block() }
}
