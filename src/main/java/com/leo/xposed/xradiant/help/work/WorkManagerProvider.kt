package com.leo.xposed.xradiant.help.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class WorkManagerProvider {

    class TimedTaskWorker(context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {
        override fun doWork(): Result {
            if (isStopped) {
                return Result.success()
            }
            // Tasks are identified by their first tag
            tags.firstOrNull() ?: return Result.failure()
            return Result.failure()
        }
    }
}
