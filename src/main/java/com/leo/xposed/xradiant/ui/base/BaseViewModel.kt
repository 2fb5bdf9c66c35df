package com.leo.xposed.xradiant.ui.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import unnamed.ViewModelDispatcher

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The dispatcher value is built on first access, and later reads reuse it.
     */
    val lazyDispatcher = lazy(ViewModelDispatcher(this, 7))
}
