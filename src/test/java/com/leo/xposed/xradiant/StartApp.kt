package com.leo.xposed.xradiant

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.fragment.app.FragmentActivity
import backend.BackendServer
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import unnamed.AppDatabase
import unnamed.ServerDefaults

/**
 * The README's start command (`-Dstart`; skipped otherwise): the host's part of starting the app.
 * It starts the backend stand-in and points the app at it, grants the manifest's permissions as an
 * install would, boots the Application and the launcher activity (and each activity that one
 * starts), saves the screen to target/start-screen.png and prints which screen is shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        assumeTrue(System.getProperty("start") != null)
        val backend = BackendServer.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            AppDatabase.getInstance().serverUrlDao.enable(backend.url())
            ServerDefaults.defaultServers = lazyOf(listOf(backend.url()))
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            shadowOf(app).grantPermissions(*info.requestedPermissions.orEmpty())

            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            lateinit var activity: Activity
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                repeat(100) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
                intent = shadowOf(activity).nextStartedActivity
            }

            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val pages = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
            println("Screen shown: ${activity.javaClass.name} ${pages.map { it.javaClass.simpleName }} (${png.absolutePath})")
        } finally {
            backend.stop()
        }
    }
}
