/*
 * Builds each activity's theme from saved preferences, inflates a view binding of type VB, and
 * offers coroutine and toolbar helpers. The theme key joins the current theme string to either
 * SYSTEM or the saved theme_color. SYSTEM is used when dynamic colors are available and
 * follow_system_accent is on, which is its default. onApplyUserThemeResource applies the matching
 * style overlays. binding is only usable after onCreate has run.
 */
package com.leo.xposed.xradiant.ui.base

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MenuRes
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.DynamicColors
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rikka.material.app.MaterialActivity
import unnamed.ActivityCallbacks
import unnamed.AppPreferences
import unnamed.EditTextBinder
import unnamed.JsonUtil
import unnamed.ThemeCallbacks
import unnamed.ThemeUtil

open class BaseActivity<VB : ViewBinding> : MaterialActivity(), ThemeCallbacks, ActivityCallbacks {

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: VB

    /**
     * Walks the view tree depth-first and clears the tooltip of every view, including children of
     * nested groups.
     */
    private fun clearTooltips(view: View) {
        view.tooltipText = null
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                clearTooltips(view.getChildAt(i))
            }
        }
    }

    override fun onPreCreate() {}

    override fun onPostCreate() {}

    /**
     * The key changes whenever the accent source or the current theme changes. For example, with
     * dynamic colors off and theme_color unset, it is MATERIAL_DEFAULT followed by the current
     * theme string.
     */
    @SuppressLint("RestrictedApi")
    final override fun computeUserThemeKey() =
        ((if (DynamicColors.isDynamicColorAvailable() && AppPreferences.prefs.getBoolean(
                "follow_system_accent",
                true
            )
        ) "SYSTEM" else AppPreferences.prefs.getString(
            "theme_color",
            "MATERIAL_DEFAULT"
        )!!) + ThemeUtil.currentTheme(this))

    @SuppressLint("RestrictedApi")
    final override fun onApplyUserThemeResource(theme: Resources.Theme, isDecorView: Boolean) {
        // The colour overlay is applied only when the system accent is not used. Inside this
        // branch the lookup key is therefore always the theme_color value, and an unknown key
        // falls back to the MaterialBlue overlay.
        if (!(DynamicColors.isDynamicColorAvailable() && AppPreferences.prefs.getBoolean(
                "follow_system_accent",
                true
            ))
        ) {
            theme.applyStyle(
                ThemeUtil.themeColors[if (DynamicColors.isDynamicColorAvailable() && AppPreferences.prefs.getBoolean(
                        "follow_system_accent",
                        true
                    )
                ) "SYSTEM" else AppPreferences.prefs.getString("theme_color", "MATERIAL_DEFAULT")!!]
                    ?: R.style.ThemeOverlay_MaterialBlue, true
            )
        }
        // BLACK gets its own overlay, while DEFAULT and any other value use the base overlay. The
        // preference overlay goes on last, so it sits on top of both.
        theme.applyStyle(
            when (ThemeUtil.currentTheme(this)) {
                "BLACK" -> R.style.ThemeOverlay_Black
                "DEFAULT" -> R.style.ThemeOverlay
                else -> R.style.ThemeOverlay
            }, true
        )
        theme.applyStyle(rikka.material.preference.R.style.ThemeOverlay_Rikka_Material3_Preference, true)
    }

    @Suppress("DEPRECATION")
    final override fun onApplyTranslucentSystemBars() {
        super.onApplyTranslucentSystemBars()
        // Makes the status and navigation bars fully transparent after the parent's translucent
        // setup.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        @Suppress("UNCHECKED_CAST")
        binding = JsonUtil.inflate<VB>(this, layoutInflater)
        setContentView(binding.root)
    }

    companion object {

        /**
         * Passes block to CoroutineRunner.async with the activity's lifecycleScope and
         * Dispatchers.IO.
         */
        fun <VB : ViewBinding, T> execute(
            activity: BaseActivity<VB>,
            block: suspend CoroutineScope.() -> T
        ) = CoroutineRunner.async(activity.lifecycleScope, Dispatchers.IO) { block() }

    }

    fun execute(block: suspend CoroutineScope.() -> Unit) = execute(this, block)

    /**
     * Launches on lifecycleScope, whose default dispatcher is the main thread; the job is
     * cancelled when the activity is destroyed.
     */
    fun launchCoroutine(block: suspend CoroutineScope.() -> Unit) = lifecycleScope.launch(block = block)

    fun setupToolbar(
        toolbar: MaterialToolbar, toolTipsView: View, title: String, @MenuRes menuRes: Int
    ) {
        // The navigation icon set here is cleared a few lines below, so the toolbar ends up
        // without one.
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        toolbar.title = title
        @Suppress("DEPRECATION")
        toolbar.tooltipText = title
        toolbar.navigationIcon = null
        setSupportActionBar(toolbar)
        toolTipsView.tooltipText = title
        // Pass -1 as menuRes to skip the menu. The click listener and onPrepareMenu are wired only
        // when this activity also implements MenuProvider.
        if (menuRes != -1) {
            toolbar.inflateMenu(menuRes)
            if (this is MenuProvider) {
                toolbar.setOnMenuItemClickListener(EditTextBinder(this, 0))
                this.onPrepareMenu(toolbar.menu)
            }
        }
        // Each call adds another observer. On pause or destroy, tooltips are cleared across the
        // whole window; all other events do nothing.
        lifecycle.addObserver(
            LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> clearTooltips(
                        window.decorView
                    )

                    Lifecycle.Event.ON_CREATE,
                    Lifecycle.Event.ON_START,
                    Lifecycle.Event.ON_RESUME,
                    Lifecycle.Event.ON_STOP,
                    Lifecycle.Event.ON_ANY -> {
                    }
                }
            })
    }
}
