package com.leo.xposed.xradiant.hook.alipay.antForest

import com.leo.xposed.xradiant.data.entities.Statistics
import unnamed.AppContext
import unnamed.AppLog
import unnamed.ToastUtils

/**
 * 存储收集能量统计
 */
internal fun Forest.handleStatistics(energy: Int, template: String, costTime: Long?, isSpecial: Boolean, userId: String): Long {
    // Negative values replace the template's "+" sign together with the placeholder
    var placeholder = if (energy < 0) "+" else ""
    placeholder += "{0}"
    var message = template.replace(placeholder, energy.toString())
    if (toastEnabled.value) {
        ToastUtils.show(AppContext.get(), message)
    }
    if (costTime != null) {
        message += "耗时[${costTime}ms]"
    }
    AppLog.record(message)
    totalEnergy += energy.toLong()
    return Statistics(0L, energy.toLong(), if (isSpecial) 3 else 0, userId, user.userId).save()
}
