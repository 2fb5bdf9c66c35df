/*
 * Sets up the About screen, which has a liftable app bar, a title on the collapsing layout, the
 * app's version name, and offset and click listeners from helper classes. A back callback starts
 * disabled. A polling flow turns it on only while the toolbar has an expanded action view and the
 * keyboard is hidden. The flow runs only while the activity is at least STARTED.
 */
package com.leo.xposed.xradiant.ui.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.flowWithLifecycle
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.ActivityAboutBinding
import com.leo.xposed.xradiant.ui.base.BaseActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import unnamed.AppBarOffsetListener
import unnamed.AppInfo
import unnamed.ToolbarClickListener

class AboutActivity : BaseActivity<ActivityAboutBinding>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.run {
            appBar.apply {
                setLiftable(true)
            }

            setupToolbar(toolbar, clickView, getString(R.string.about), -1)

            // The title is cleared on the action bar and set on the collapsing layout instead, so
            // that layout shows it.
            supportActionBar?.title = null
            toolbarLayout.apply {
                setOnApplyWindowInsetsListener(null)
                title = getString(R.string.about)
            }
            appBar.addOnOffsetChangedListener(AppBarOffsetListener(binding))
            toolbar.apply {
                // Turns off the toolbar's own back-invoked handling, so back presses reach the
                // dispatcher callback below.
                isBackInvokedCallbackEnabled = false
            }
            versionName.text = AppInfo.get().versionName
            appIcon.setOnClickListener(
                ToolbarClickListener(
                    Ref.IntRef(),
                    binding,
                    0,
                    this@AboutActivity
                )
            )
        }
        // Registered disabled. Once enabled, it handles one back press by collapsing the action
        // view and then disables itself, so later presses take the default path until the flow
        // enables it again.
        val onBackCallback = onBackPressedDispatcher.addCallback(this, false) {
            isEnabled = false
            binding.toolbar.collapseActionView()
        }
        // Checks once a second whether back should collapse the expanded action view (never while the keyboard is shown)
            flow {
                while (true) {
                    val imeInsets = ViewCompat.getRootWindowInsets(window.decorView.rootView)
                        ?.getInsets(WindowInsetsCompat.Type.ime())
                    // Missing insets count as bottom 0. For example, IME bottom 0 with an expanded
                    // view emits true, and IME bottom 300 emits false.
                    emit((imeInsets?.bottom ?: 0) <= 0 && binding.toolbar.hasExpandedActionView())
                    delay(1000L)
                }
            }.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
            .distinctUntilChanged().onEach { onBackCallback.isEnabled = it }
            .flowOn(Dispatchers.Main)
            .onEach { }
            .flowOn(Dispatchers.IO)
            .launchIn(lifecycle.coroutineScope)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val initialValue: Int = 0
    }
}
