/*
 * Activity bound to ActivityWebBinding that, on creation, launches a coroutine which posts an
 * ActivityTask for itself to the main thread.
 */
package com.leo.xposed.xradiant.ui.login

import android.os.Bundle
import com.leo.xposed.xradiant.databinding.ActivityWebBinding
import com.leo.xposed.xradiant.ui.base.BaseActivity
import unnamed.ActivityTask
import unnamed.MainThread

class WebActivity : BaseActivity<ActivityWebBinding>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        launchCoroutine {
            MainThread.post(ActivityTask(this@WebActivity, 27))
        }
    }

    companion object {
        const val defaultValue = 0
    }
}
