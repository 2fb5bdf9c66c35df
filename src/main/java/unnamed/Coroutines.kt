package unnamed

import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner as Runner
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

typealias CoroutineScopeRef = CoroutineScope

/**
 * A finally callback of a runner: `runner.finallyCallback = CoroutineRunner { ... }`.
 */
typealias CoroutineRunner = Runner.Callback

object CoroutineBuilders {
    /**
     * `scope.async(context) { block() }`; the last argument (the defaults mask of the compiled
     * call) is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun <T> async(
        scope: CoroutineScope,
        context: CoroutineContext?,
        block: suspend CoroutineScope.() -> T,
        defaults: Int,
    ): Deferred<T> = scope.async(context ?: EmptyCoroutineContext, block = block)
}

object CoroutineContextType {
    fun io(): CoroutineDispatcher = Dispatchers.IO
}

object CoroutineLauncher {
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext,
        block: suspend CoroutineScope.() -> Any?,
    ): Runner = Runner.async(scope, context, block = block)
}
