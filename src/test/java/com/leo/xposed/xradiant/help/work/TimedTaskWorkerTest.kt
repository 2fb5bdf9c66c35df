package com.leo.xposed.xradiant.help.work

import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The timed-task worker runs through WorkManager; as written, it ends every task as failed. */
@RunWith(RobolectricTestRunner::class)
class TimedTaskWorkerTest {
    @Test
    fun taggedTask_runsAndFails() {
        val ctx = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val request = OneTimeWorkRequestBuilder<WorkManagerProvider.TimedTaskWorker>().addTag("task-1").build()
        val wm = WorkManager.getInstance(ctx)
        wm.enqueue(request).result.get()
        assertEquals(WorkInfo.State.FAILED, wm.getWorkInfoById(request.id).get()!!.state)
    }
}
