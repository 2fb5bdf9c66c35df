package com.leo.xposed.xradiant.constant

import android.content.Context

/** The module's native library. It is not shipped here, so loading fails; the caller ignores that. */
object AliPayConstNative {
    private const val LIBRARY = "xradiant"

    @Suppress("UNUSED_PARAMETER")
    fun loadLibrary(context: Context) = System.loadLibrary(LIBRARY)
}
