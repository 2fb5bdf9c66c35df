/*
 * Fragment helpers for donating. One opens WeChat at its launcher activity with a scanner-shortcut
 * extra; the other writes the donation image into the shared images collection. Both catch every
 * exception, show a toast and log the error, so callers never see a failure.
 */
package com.leo.xposed.xradiant.util

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import com.leo.xposed.xradiant.R
import unnamed.AppLog

/** Opens WeChat on its scanner, so the donation code can be scanned; a toast when WeChat is missing. */
fun Fragment.openWX() {
    try {
        // The explicit component targets WeChat directly; if it is not installed, startActivity
        // throws and the catch below shows the toast.
        val intent = Intent(Intent.ACTION_VIEW)
            .setComponent(ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"))
            .putExtra("LauncherUI.From.Scaner.Shortcut", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    } catch (e: Exception) {
        toast("请先安装微信客户端")
        AppLog.error("打开微信失败", e)
    }
}

/** Saves the donation code image (R.drawable.img_donation_wx) to the gallery, then toasts. */
fun Fragment.saveDonationImage() {
    val context = requireContext()
    try {
        val values = ContentValues().apply {
            // The timestamp in the name keeps repeated saves from colliding.
            put(MediaStore.Images.Media.DISPLAY_NAME, "donation_wx_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH exists only from Android 10 (Q) on; older versions use the
            // collection's default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        // insert can return null; the !! turns that into an exception, which the catch reports as
        // a failed save.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.img_donation_wx)
        // use closes the stream even if compress throws; PNG is lossless, so the quality value 100
        // has no effect.
        resolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        toast("已保存到相册")
    } catch (e: Exception) {
        toast("保存失败")
        AppLog.error("保存捐赠二维码失败", e)
    }
}
