/*
 * Starts WebActivity with a BackendServer URL as the intent data, then checks that its WebView
 * loads exactly that URL. The backend is stopped in finally, so it also stops when the assertion
 * fails.
 */
package com.leo.xposed.xradiant.ui.login

import android.content.Intent
import android.net.Uri
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun loadsTheUrlItWasStartedWith() {
        val backend = BackendServer.start()
        try {
            val url = backend.url() + "ping"
            val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).setData(Uri.parse(url))
            val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
            // Runs queued main-looper work, so a load posted after setup has happened before the
            // shadow WebView is read.
            ShadowLooper.idleMainLooper()
            assertEquals(url, shadowOf(activity.binding.webView).lastLoadedUrl)
        } finally {
            backend.stop()
        }
    }
}
