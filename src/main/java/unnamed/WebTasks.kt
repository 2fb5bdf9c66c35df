package unnamed

import com.leo.xposed.xradiant.ui.login.WebActivity

/**
 * Shows the page that the web screen's intent names (its data URI) in the screen's WebView. The
 * Int (a number left by the compiler) is not used.
 */
@Suppress("UNUSED_PARAMETER")
class ActivityTask(private val activity: WebActivity, case: Int) : Runnable {
    override fun run() {
        activity.intent.dataString?.let { activity.binding.webView.loadUrl(it) }
    }
}
