package unnamed

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Posts work to the main (UI) thread; it runs after the caller's current work.
 */
object MainThread {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }
}

/**
 * Runs [block] on the main thread and waits for it, so values it sets can be read right after.
 */
suspend fun <T> runOnMain(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main.immediate, block)

fun sleep(millis: Long) {
    Thread.sleep(millis)
}

/**
 * Builds the dispatcher of a view model's background work (BaseViewModel.lazyDispatcher).
 */
@Suppress("UNUSED_PARAMETER")
class ViewModelDispatcher(viewModel: ViewModel, case: Int) : () -> CoroutineDispatcher {
    override fun invoke(): CoroutineDispatcher = Dispatchers.IO
}
