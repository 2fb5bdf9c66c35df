package com.leo.xposed.xradiant.data

import unnamed.AppDatabase

fun getInstance(): AppDatabase = AppDatabase.getInstance()
