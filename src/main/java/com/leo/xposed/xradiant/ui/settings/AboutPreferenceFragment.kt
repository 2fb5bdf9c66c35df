/*
 * Builds the about screen from R.xml.about and ties each preference key to a click action: an
 * update check, handing links to external apps, a donation bottom sheet, or a dialog listing
 * donation records. The screen's one switch, autoCheckUpdates, is read and written through
 * AboutPreferenceDataStore, which stores it in a shared preference, so the store must be installed
 * before the XML is inflated.
 */
package com.leo.xposed.xradiant.ui.settings

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.help.checkUpdate
import com.leo.xposed.xradiant.ui.base.BasePreferenceFragment
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import com.leo.xposed.xradiant.util.PreferenceHelper
import com.leo.xposed.xradiant.util.openUrl
import com.leo.xposed.xradiant.util.preference
import com.leo.xposed.xradiant.util.toast
import unnamed.AppLog

class AboutPreferenceFragment : BasePreferenceFragment(false) {

  /**
   * A new dialog on every tap: a ListDialog keeps its view, so one instance cannot be shown twice.
   */
  private val newDonationsDialog get() = ListDialog()

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    // Set before setPreferencesFromResource so the inflated preferences take their initial values
    // from this store rather than from the default shared preferences.
    preferenceManager.preferenceDataStore = AboutPreferenceDataStore()
    setPreferencesFromResource(R.xml.about, rootKey)
    val context = requireContext()

    // Each tap makes a fresh WaitDialog; lifecycleScope cancels the check when the fragment is
    // destroyed.
    preference("checkUpdates", { checkUpdate(context, WaitDialog(context), lifecycleScope) })

    preference("updateRecord", {})

    preference("contactMe", ::joinQQGroup)

    preference("alipay", ::openAlipay)

    preference("wx", ::openWx)

    preference("donationRecord", {
      val dialog = newDonationsDialog
      dialog.show(childFragmentManager) { loadDonationItems(context, this, dialog) }
    })
  }

  /**
   * Returns true once openUrl returns without throwing, even when context is null and nothing
   * opens; any exception shows a toast, is logged and returns false.
   */
  private fun joinQQGroup(): Boolean {
    return try {
      context?.openUrl("https://channel.example/s/group")
      true
    } catch (e: Exception) {
      toast("未安装手Q或安装的版本不支持，手动加吧100000000")
      AppLog.error("未安装手Q或安装的版本不支持，手动加吧100000000", e)
      false
    }
  }

  private fun openAlipay() {
    try {
      context?.openUrl(
              "alipayqr://platformapi/startapp?saId=10000007&qrcode=https%3a%2f%2fqr.alipay.com%2fYOUR_ALIPAY_QR_CODE"
      )
    } catch (e: Exception) {
      toast("请先安装支付宝客户端")
      AppLog.error("打开支付宝客户端失败", e)
    }
  }

  private fun openWx() {
    val activity = requireActivity()
    val fragment = DonationWXDialogFragment::class.java.newInstance()
    fragment.arguments = Bundle()
    fragment.show(activity.supportFragmentManager, DonationWXDialogFragment::class.simpleName)
  }

  /**
   * Accepts only autoCheckUpdates, kept under auto_check_updates with a default of true; any other
   * key throws IllegalArgumentException on read and on write.
   */
  class AboutPreferenceDataStore : PreferenceDataStore() {
    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
      return when (key) {
          "autoCheckUpdates" -> PreferenceHelper.sp.getBoolean("auto_check_updates", true)
          else -> throw IllegalArgumentException("Invalid key: $key")
      }
    }

    override fun putBoolean(key: String?, value: Boolean) {
      when (key) {
          "autoCheckUpdates" -> PreferenceHelper.sp.edit().putBoolean("auto_check_updates", value).apply()
          else -> throw IllegalArgumentException("Invalid key: $key")
      }
    }
  }
}
