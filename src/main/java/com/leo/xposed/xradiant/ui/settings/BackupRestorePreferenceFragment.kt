/*
 * Settings screen where the backup and restore list preferences act as triggers. Choosing an entry
 * shows the shared wait dialog and launches a coroutine that runs the upload or fetch action, then
 * the matching dismiss action. PreferenceDataStoreInfo serves as the storage, so the two keys
 * never persist a value, and both listeners also reject the change. The dismiss actions close the
 * same lazily built waitDialog that the listeners opened.
 */
package com.leo.xposed.xradiant.ui.settings

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragment
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import kotlinx.coroutines.launch
import unnamed.bind

/**
 * 备份与还原设置页面
 */
class BackupRestorePreferenceFragment : BasePreferenceFragment(false) {

    // 网络请求期间显示的等待对话框
    val waitDialog by lazy { WaitDialog(requireContext()) }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // 使用自定义DataStore拦截备份和恢复操作
        preferenceManager.preferenceDataStore = PreferenceDataStoreInfo()

        // 加载备份还原设置项的XML配置文件
        setPreferencesFromResource(R.xml.backup_restore, rootKey)


        // The cast throws ClassCastException if the XML declares "backup" as another Preference
        // type.
        findPreference<Preference>("backup")?.let { backup ->
            backup as ListPreference
            backup.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _: Preference, _: Any ->
                    waitDialog.show()
                    // lifecycleScope cancels this coroutine if the fragment's lifecycle is
                    // destroyed. The dismiss step runs only after the upload action returns.
                    lifecycleScope.launch {
                        BackupUploadAction(this@BackupRestorePreferenceFragment).invoke()
                        UploadDismissAction(this@BackupRestorePreferenceFragment).invoke()
                    }
                    // Returning false makes the preference framework reject the new value. The
                    // dialog and coroutine still run.
                    false
                }
        }



        findPreference<Preference>("restore")?.let { restore ->
            restore as ListPreference
            restore.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _: Preference, _: Any ->
                    waitDialog.show()
                    lifecycleScope.launch {
                        BackupFetchAction(this@BackupRestorePreferenceFragment).invoke()
                        FetchDismissAction(this@BackupRestorePreferenceFragment).invoke()
                    }
                    false
                }
        }

        bind("reset", {
            waitDialog.show()
            waitDialog.dismiss()
        })
    }

    /**
     * 自定义数据存储设置
     * 该类继承 [PreferenceDataStore]，只接受 "restore" 和 "backup" 两个键
     * 读取这两个键时返回空字符串，其它键抛出异常
     */
    class PreferenceDataStoreInfo : PreferenceDataStore() {

        /**
         * 获取与指定键对应的字符串值
         * @param key 键值
         * @param defaultValue 默认值
         * @return 返回与键对应的字符串值。如果键为 "restore" 或 "backup"，则返回空字符串
         */
        override fun getString(key: String?, defaultValue: String?): String? {
            // defaultValue is ignored, and any key besides these two throws
            // IllegalArgumentException.
            return when (key) {
                "restore" -> ""
                "backup" -> ""
                else -> throw IllegalArgumentException("Invalid key: $key")
            }
        }

        /**
         * 忽略写入 "restore" 和 "backup" 的值，其它键抛出异常
         * @param key 键值
         * @param value 要写入的字符串值
         */
        override fun putString(key: String?, value: String?) {
            // Writes for the two keys are dropped silently.
            when (key) {
                "restore", "backup" -> {}
                else -> throw IllegalArgumentException("Invalid key: $key")
            }
        }
    }

}
