package com.leo.xposed.xradiant

import org.robolectric.shadows.ShadowLooper

/** Runs the main looper (and lets background work go on) until [done] holds; fails after 20 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
