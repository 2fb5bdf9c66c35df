package com.leo.xposed.xradiant.utils

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import unnamed.RetryConfig

/**
 * Runs a request block up to a number of attempts. A returned Result, success or failure, ends the
 * loop and is returned; a thrown exception (the blocks rethrow only transport errors) leads to
 * the on-retry callback, a pause and the next attempt, and leaves after the last attempt. Null
 * only when no attempt is allowed.
 */
object RetryUtil {
    suspend fun <T> retry(
        maxRetry: Int,
        delayMillis: Long,
        onRetry: () -> Unit,
        block: suspend () -> Result<T>,
    ): Result<T>? {
        for (attempt in 1..maxRetry) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (attempt == maxRetry) throw e
            }
            onRetry()
            delay(delayMillis)
        }
        return null
    }

    suspend fun <T> retry(
        retryCount: Int,
        delayMillis: Long,
        config: RetryConfig,
        task: suspend () -> Result<T>,
    ): Result<T>? = retry(retryCount, delayMillis, config::onRetry, task)
}
