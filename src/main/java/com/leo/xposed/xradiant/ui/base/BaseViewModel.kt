/*
 * Base AndroidViewModel that exposes the application as a Context and a Lazy built from a
 * ViewModelDispatcher created with this model.
 */
package com.leo.xposed.xradiant.ui.base

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import unnamed.ViewModelDispatcher

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    val lazyDispatcher = lazy(ViewModelDispatcher(this, 7))

    val context: Context get() = getApplication()
}
