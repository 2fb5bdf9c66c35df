/*
 * Hosts the backup and restore screen and handles the document the user picked. A result for
 * request code 22222 is written as a backup through exportBackup, and one for 28888 is read back
 * through importBackup. Before either step the activity takes persistable access to the returned
 * URI. Any failure along the way is logged and shown in an alert with the exception text.
 */
package com.leo.xposed.xradiant.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.ActivityBackupRestoreBinding
import com.leo.xposed.xradiant.ui.base.BaseActivity
import com.leo.xposed.xradiant.util.addConfirmButton
import com.leo.xposed.xradiant.util.exportBackup
import com.leo.xposed.xradiant.util.importBackup
import unnamed.AlertDialogBuilder
import unnamed.AppLog

class BackupRestoreActivity : BaseActivity<ActivityBackupRestoreBinding>() {

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled pick brings no data or URI, so nothing happens.
    val uri = data?.data ?: return
    try {
      when (requestCode) {
        22222 -> {
          // Keep the read/write access granted for the picked document
          val flags = data.flags and
                  (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          // takePersistableUriPermission accepts only the read and write grant bits; if the grant
          // cannot be persisted it throws a SecurityException, which the catch below turns into
          // the alert.
          contentResolver.takePersistableUriPermission(uri, flags)
          exportBackup(this, uri)
        }
        28888 -> {
          val flags = data.flags and
                  (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          contentResolver.takePersistableUriPermission(uri, flags)
          importBackup(this, uri)
        }
      }
    } catch (e: Exception) {
      AppLog.error(null, e)
      val builder = AlertDialogBuilder(this)
      builder.setMessage(e.toString())
      builder.addConfirmButton()
      builder.show()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding.apply {
      appBar.setLiftable(true)
      setupToolbar(toolbar, clickView, getString(R.string.settings_backup_and_restore), -1)
      supportActionBar?.apply {
        setDisplayHomeAsUpEnabled(true)
        setDisplayShowHomeEnabled(true)
      }
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return if (item.itemId == android.R.id.home) {
      finish()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }
}
