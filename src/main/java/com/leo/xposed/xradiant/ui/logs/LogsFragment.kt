/*
 * Shows the log files in a read-only code editor, with one tab per log type, and offers menu
 * actions to refresh, clear, share, wrap lines and jump to either end. onCreateView registers two
 * TextMate themes, builds the tabs from the string arrays, selects the first tab and triggers the
 * first read. currentFile holds the key of the selected log, and every file action reads it.
 * fullRefresh reads the file on a background coroutine under fileLock and hands the text to the
 * main thread through UiRunnable.
 */
package com.leo.xposed.xradiant.ui.logs

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuProvider
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.FragmentLogsBinding
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import com.leo.xposed.xradiant.interfaces.INavContainer
import com.leo.xposed.xradiant.ui.base.BaseFragment
import io.github.rosemoe.sora.event.ScrollEvent
import io.github.rosemoe.sora.langs.textmate.TextMateColorScheme
import io.github.rosemoe.sora.langs.textmate.registry.FileProviderRegistry
import io.github.rosemoe.sora.langs.textmate.registry.ThemeRegistry
import io.github.rosemoe.sora.langs.textmate.registry.model.ThemeModel
import io.github.rosemoe.sora.langs.textmate.registry.provider.AssetsFileResolver
import io.github.rosemoe.sora.langs.textmate.registry.provider.FileResolver
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.eclipse.tm4e.core.registry.IThemeSource
import unnamed.AppLog
import unnamed.AppPreferences
import unnamed.ClickHandler
import unnamed.EditorEventHandler
import unnamed.FileHelper
import unnamed.LogTabSelectedListener
import unnamed.MainThread
import unnamed.TabLayoutChangeListener
import unnamed.ToastUtils
import unnamed.UiRunnable

class LogsFragment : BaseFragment<FragmentLogsBinding>(), MenuProvider {

    /**
     * Keys and labels are paired by index, so both string arrays must have the same length and
     * order.
     */
    val tabKeys: Array<String> by lazy { resources.getStringArray(R.array.log_filter_keys) }
    val tabLabels: Array<String> by lazy { resources.getStringArray(R.array.log_filter_labels) }
    /**
     * The list is built from tabKeys itself, so indexOf during tab creation always finds the key.
     */
    val tabTypes: List<String> by lazy { tabKeys.toList() }
    /**
     * This stays empty until onCreateView selects the first tab, and it remains empty if the key
     * array is empty.
     */
    var currentFile = ""

    // 读取日志文件时持有的锁
    val fileLock = ReentrantLock()

    // 重新读取当前日志文件
    fun fullRefresh() {
        // A read failure shows a toast with the exception message and falls back to an empty
        // string, so a text value is posted to the main thread on success and on failure.
        CoroutineRunner.async(block = {
            val result = runCatching {
                synchronized(fileLock) { FileHelper.readText(AppLog.getLogFile(currentFile).inputStream(), "utf-8") }
            }
            result.onFailure { ToastUtils.show(this@LogsFragment, "打开文件异常：${it.message}") }
            val content = result.getOrElse { "" }

            MainThread.post(UiRunnable(14, this@LogsFragment, content))
        })
    }

    fun scrollToBottom() {
        binding.appBar.setExpanded(false, true)
        val lastLineIndex = binding.editor.text.lineCount
        if (lastLineIndex > 0) {
            binding.editor.setSelection(lastLineIndex - 1, 0)
        }
        // 手动收缩导航
        (activity as INavContainer).collapseNav()
    }

    fun scrollToTop() {
        binding.appBar.setExpanded(true, true)
        binding.editor.setSelection(0, 0)
        // 手动展开导航
        (activity as INavContainer).expandNav()
    }

    fun applyEditorTheme() {
        try {
            // Only the night bits of uiMode are compared, so "unspecified" or "no" both choose the
            // light theme.
            val theme = if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                "darcula"
            } else {
                "quietlight"
            }
            // These names must match the ones given to the ThemeModels loaded in onCreateView, and
            // a failure is only logged.
            ThemeRegistry.getInstance().setTheme(theme)
        } catch (e: Exception) {
            AppLog.error("LogsFragment", e)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This re-picks the theme when the day or night mode changes while the fragment stays
        // alive.
        applyEditorTheme()
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_logs, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setupToolbar(binding.toolbar, binding.clickView, getString(R.string.Logs), R.menu.menu_logs)

        binding.appBar.setLiftable(true)

        binding.toolbar.navigationIcon = null

        binding.editor.apply {
            isEditable = false
            // The default of true must match the defaults in onPrepareMenu, so the editor and the
            // checkbox agree before the preference is first written.
            isWordwrap = AppPreferences.prefs.getBoolean("enableWordWrap", true)
            try {
                // 注册 assets 文件提供者，用于读取 textmate 主题
                val registry = FileProviderRegistry.getInstance()

                val provider = AssetsFileResolver(requireContext().assets)
                // The assets resolver must be registered before tryGetInputStream below, because
                // both theme JSON files are opened through it.
                synchronized(registry) {
                    if (provider !== FileResolver.DEFAULT) {
                        registry.addFileProvider(provider)
                    }
                }

                val themeRegistry = ThemeRegistry.getInstance()

                // 注册暗色主题 (Darcula)
                themeRegistry.loadTheme(
                    ThemeModel(
                        IThemeSource.fromInputStream(registry.tryGetInputStream("textmate/darcula.json"), "textmate/darcula.json", null),
                        "darcula"
                    ).apply { this.setDark(true) }
                )

                // 注册亮色主题 (Quiet Light)
                themeRegistry.loadTheme(
                    ThemeModel(
                        IThemeSource.fromInputStream(registry.tryGetInputStream("textmate/quietlight.json"), "textmate/quietlight.json", null),
                        "quietlight"
                    ).apply { this.setDark(false) }
                )

                // 以当前主题作为编辑器配色
                this.colorScheme = TextMateColorScheme(ThemeRegistry.getInstance(), themeRegistry.currentThemeModel)
                applyEditorTheme()
            } catch (e: Exception) {
                AppLog.error("LogsFragment", e)
            }
            // 订阅编辑器事件
            subscribeEvent(ScrollEvent::class.java, EditorEventHandler(17))
        }

        tabTypes.forEach { type ->
            binding.tabLayout.addTab(binding.tabLayout.newTab().apply {
                text = tabLabels[tabKeys.indexOf(type)]
            })
        }

        binding.tabLayout.addOnTabSelectedListener(LogTabSelectedListener(this))

        binding.tabLayout.apply {
            // With no tabs, no file is selected or read, and currentFile keeps its empty value.
            if (tabCount > 0) {
                currentFile = tabTypes[0]
                getTabAt(0)?.select()
                fullRefresh()
            }
            this.addOnLayoutChangeListener(TabLayoutChangeListener(binding, this@LogsFragment))
        }

        val clickHandler = ClickHandler(this, 3)
        binding.clickView.setOnClickListener(clickHandler)
        binding.toolbar.setOnClickListener(clickHandler)

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // The editor is released when the fragment is destroyed, not when its view is destroyed.
        binding.editor.release()
    }
    override fun onMenuItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_save -> {
            // Copying runs off the main thread. A millisecond timestamp gives each copy a new
            // name, because copyTo does not overwrite by default and would throw into the catch
            // below.
            CoroutineRunner.async(block = {
                try {
                    val srcLog = AppLog.getLogFile(currentFile)
                    if (srcLog.exists()) {
                        // 临时缓存目录下的带时间戳的文件
                        val tempFile = File(requireContext().cacheDir, "shared_log_${System.currentTimeMillis()}.log")
                        srcLog.copyTo(tempFile)

                        // The copy in the cache directory, not the live log, is what is passed on.
                        // This keeps the shared file fixed while the log keeps growing.
                        MainThread.post(UiRunnable(15, this@LogsFragment, tempFile))
                    } else ToastUtils.show(this@LogsFragment, "日志文件不存在")
                } catch (e: Exception) {
                    AppLog.error("分享日志文件失败", e)
                    ToastUtils.show(this@LogsFragment, "分享失败: ${e.message}")
                }
            })
            true
        }
        R.id.menu_word_wrap -> {
            // The new state is saved to preferences and applied to the editor in the same step, so
            // onPrepareMenu shows it the next time the menu opens.
            item.isChecked = !item.isChecked
            AppPreferences.prefs.edit().putBoolean("enableWordWrap", item.isChecked).apply()
            binding.editor.isWordwrap = item.isChecked
            (activity as INavContainer).expandNav()
            true
        }
        R.id.menu_scroll_top -> { scrollToTop(); true }
        R.id.menu_scroll_down -> { scrollToBottom(); true }
        R.id.menu_refresh -> { fullRefresh(); true }
        R.id.menu_clear -> {
            // Clearing acts only on the selected tab's file. A missing file shows the failure
            // message instead of creating one.
            val logFile = AppLog.getLogFile(currentFile)
            if (logFile.exists()) {
                FileHelper.clear(logFile)
                ToastUtils.show(this@LogsFragment, R.string.logs_cleared)
                // The file is read again after clearing so the editor shows the emptied content.
                fullRefresh()
            } else ToastUtils.show(this@LogsFragment, R.string.logs_clear_failed_2)
            (activity as INavContainer).expandNav()
            true
        }
        else -> false
    }

    override fun onPrepareMenu(menu: Menu) {
        // This syncs the checkbox from the stored preference each time the menu is prepared, using
        // the same default as onCreateView.
        menu.findItem(R.id.menu_word_wrap).isChecked = AppPreferences.prefs.getBoolean("enableWordWrap", true)
    }

}
