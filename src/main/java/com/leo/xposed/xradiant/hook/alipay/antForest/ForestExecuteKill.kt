package com.leo.xposed.xradiant.hook.alipay.antForest

fun Forest.executeKill() {
    kill()
}
