/*
 * Generates up to 1000 sequential eleven-digit numbers under a stored prefix and inserts them as
 * Mobile rows. The highest stored number with that prefix sets where counting resumes, so repeated
 * calls continue the sequence.
 */
package com.leo.xposed.xradiant.ui.base

import com.leo.xposed.xradiant.data.entities.Mobile
import unnamed.AppDatabase
import unnamed.AppLog
import unnamed.ToastUtils

suspend fun BasePreferenceFragment.generatePhoneNumbers() {
    val userAction = AppDatabase.getInstance().userActionDao.findById(1044, defaultKey)
    // The user's value for action 1044 wins over that action's default; with neither, the empty
    // prefix fails the check below.
    val prefix = userAction?.value ?: AppDatabase.getInstance().actionDao.findById(1044)?.defaultValue ?: ""
    val valid = prefix.isNotEmpty() && Regex("^\\d+$").matches(prefix)
    if (!valid) {
        ToastUtils.show(this@generatePhoneNumbers, prefix + "前缀设置不正确")
        return
    }
    val maxNumber = AppDatabase.getInstance().mobileDao.getPrefixMaxNum(prefix+"%")
    AppLog.info("获取已生成的最大号码" + maxNumber)
    var startNumber = 0
    // Example: prefix 138 with stored maximum 13800000042 leaves suffix 00000042, so counting
    // resumes after 42; a suffix that is not a number or overflows Int restarts at 0.
    if (maxNumber?.startsWith(prefix) == true) {
        startNumber = try {
            maxNumber.substring(prefix.length).toInt()
        } catch (e: NumberFormatException) {
            0
        }
    }
    AppLog.info("准备开始生成手机号码，从" + startNumber + "开始")
    val size = 11 - prefix.length
    val numbers = mutableListOf<String>()
    // A Long holds the ten nines of a one-digit prefix; a full-length (or longer) prefix
    // leaves no suffix (0), so nothing is generated.
    val maxMobileSuffix = "9".repeat(maxOf(size, 0)).toLongOrNull() ?: 0L
    // return@repeat only skips one iteration, so once past the maximum every later iteration is
    // skipped as well.
    repeat(1000) {
        startNumber++
        if (startNumber > maxMobileSuffix) return@repeat
        // The counter is zero-padded to the suffix width, e.g. prefix 138 and 43 give 13800000043.
        numbers.add(String.format("%s%0${size}d", prefix, startNumber))
    }
    if (numbers.isEmpty()) {
        ToastUtils.show(this@generatePhoneNumbers, prefix + "前缀已全部生成过了，请更换")
        return
    }
    val mobiles = numbers.map { Mobile(it) }
    AppDatabase.getInstance().mobileDao.insert(*mobiles.toTypedArray())
    ToastUtils.show(this@generatePhoneNumbers, prefix + "生成成功：" + numbers.size + "个")
}
