package com.leo.xposed.xradiant.help.coroutine

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppLog

/**
 * Runs [block] in [scope] on [context]. When it ends, the callbacks attached with [onError] and
 * [onFinally] (or [finallyCallback]) run, by default on [executeContext], the main thread, since
 * they mostly close dialogs and show toasts. Callbacks may be attached after the start; one that
 * is attached after the block has ended runs at once. An error thrown by the block goes to the
 * error callback (it is logged when there is none) and never to the scope. Cancelling skips the
 * error callback, not the finally callback.
 */
class CoroutineRunner(
    val scope: CoroutineScope,
    context: CoroutineContext = Dispatchers.IO,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    private val executeContext: CoroutineContext = Dispatchers.Main,
    block: suspend CoroutineScope.() -> Any?,
) {
    /** A callback and the context it runs on (null: the runner's executeContext). */
    class Callback(
        val context: CoroutineContext? = null,
        val block: suspend CoroutineScope.() -> Unit,
    )

    private class ErrorCallback(
        val context: CoroutineContext?,
        val block: suspend CoroutineScope.(Throwable) -> Unit,
    )

    // Declared before job: a block on an immediate dispatcher can end while job is being built.
    private var ended = false
    private var error: Throwable? = null
    private var errorCallback: ErrorCallback? = null
    private var finallyBlock: Callback? = null

    private val job: Job = scope.launch(context, start) {
        var failure: Throwable? = null
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failure = e
        } finally {
            val (onError, onFinally) = synchronized(this@CoroutineRunner) {
                ended = true
                error = failure
                errorCallback to finallyBlock
            }
            withContext(NonCancellable) {
                failure?.let { e ->
                    if (onError == null) AppLog.error(null, e) else call(onError.context) { onError.block(this, e) }
                }
                onFinally?.let { call(it.context, it.block) }
            }
        }
    }

    /** The callback run when the block has ended, however it ended. */
    var finallyCallback: Callback?
        get() = finallyBlock
        set(value) {
            val runNow = synchronized(this) {
                finallyBlock = value
                ended
            }
            if (runNow && value != null) scope.launch { call(value.context, value.block) }
        }

    val isRunning: Boolean get() = job.isActive

    fun onError(
        context: CoroutineContext? = null,
        block: suspend CoroutineScope.(Throwable) -> Unit,
    ): CoroutineRunner {
        val failure = synchronized(this) {
            errorCallback = ErrorCallback(context, block)
            if (ended) error else null
        }
        if (failure != null) scope.launch { call(context) { block(this, failure) } }
        return this
    }

    fun onFinally(
        context: CoroutineContext? = null,
        block: suspend CoroutineScope.() -> Unit,
    ): CoroutineRunner {
        finallyCallback = Callback(context, block)
        return this
    }

    fun cancel(cause: CancellationException? = null) {
        job.cancel(cause)
    }

    private suspend fun call(context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit) {
        try {
            withContext(context ?: executeContext, block)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AppLog.error(null, e)
        }
    }

    companion object {
        /** The scope of runners started without one; it lives as long as the app. */
        private val appScope: CoroutineScope = MainScope()

        fun async(
            scope: CoroutineScope = appScope,
            context: CoroutineContext = Dispatchers.IO,
            start: CoroutineStart = CoroutineStart.DEFAULT,
            executeContext: CoroutineContext = Dispatchers.Main,
            block: suspend CoroutineScope.() -> Any?,
        ): CoroutineRunner = CoroutineRunner(scope, context, start, executeContext, block)
    }
}
