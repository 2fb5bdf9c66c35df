package com.leo.xposed.xradiant.util

import android.content.Context
import android.net.Uri
import com.google.gson.reflect.TypeToken
import com.leo.xposed.xradiant.data.entities.UserAction
import unnamed.AppDatabase
import unnamed.GsonProvider
import unnamed.JsonUtil

/** Writes the backup JSON (the same as the cloud backup's) into the picked document [uri]. */
fun exportBackup(context: Context, uri: Uri) {
    val output = context.contentResolver.openOutputStream(uri, "wt") ?: throw IllegalStateException("无法写入 $uri")
    output.use { it.write(JsonUtil.buildBackupJson().toByteArray()) }
}

/** Reads a backup from the picked document [uri] and stores its settings (user actions). */
fun importBackup(context: Context, uri: Uri) {
    val input = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法读取 $uri")
    val json = input.use { it.readBytes().toString(Charsets.UTF_8) }
    val actions: List<UserAction> = GsonProvider.get().fromJson(json, object : TypeToken<List<UserAction>>() {}.type)
    AppDatabase.getInstance().userActionDao.insert(*actions.toTypedArray())
}
