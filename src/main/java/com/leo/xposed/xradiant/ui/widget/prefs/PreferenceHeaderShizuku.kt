/*
 * Shows a preference header whose title reports the Shizuku state and whose summary reports
 * whether GuardService's runner is active. The title and summary views are looked up in
 * onBindViewHolder, which then calls loadData to fill them. When the binder has been received but
 * permission is not granted, tapping the header asks the remote service for permission. Taps are
 * throttled to one every five seconds through a tag stored on the item view.
 */
package com.leo.xposed.xradiant.ui.widget.prefs

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.RemoteException
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.absinthe.libraries.utils.R as UtilsR
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.service.GuardService
import unnamed.AppLog
import unnamed.ShizukuRemoteService
import unnamed.ShizukuServiceHolder
import unnamed.ShizukuStatus
import unnamed.ToastUtils

class PreferenceHeaderShizuku(
    context: Context,
    attrs: AttributeSet?
) : Preference(context, attrs) {
    /**
     * Both views stay null until onBindViewHolder runs, and before that the safe calls in loadData
     * change nothing.
     */
    var tvSummary: TextView? = null
    var tvTitle: TextView? = null
    
    init {
        init(context)
    }
    
    private fun init(context: Context) {
        layoutResource = R.layout.preference_header_shizuku
    }
    
    /**
     * Picks one of three titles: binder not received, running without permission, or running with
     * permission. The summary is the same in all three. isRequest is true only for an accepted
     * click, and only the no-permission branch acts on it.
     */
    private fun loadData(isRequest: Boolean = false) {
        if (!ShizukuStatus.binderReceived) {
            tvTitle?.text = "Shizuku 服务未运行"
            tvSummary?.text = guardStateText()
        } else {
            if (!ShizukuStatus.permissionGranted) {
                tvTitle?.text = "Shizuku 服务正在运行（点击请求进行授权）"
                tvSummary?.text = guardStateText()
                
                if (isRequest) {
                    if (!ShizukuStatus.binderReceived) {
                        AppLog.info("ShizukuManager", "无法请求Shizuku权限：binder尚未接收到")
                        return
                    }
                    
                    // A RemoteException is wrapped and then caught by the outer handler like any
                    // other exception, so a failed request is only logged and never escapes the
                    // click handler.
                    try {
                        try {
                            val service = ShizukuServiceHolder.getService() as ShizukuRemoteService
                            service.requestPermission()
                        } catch (e: RemoteException) {
                            throw RuntimeException(e)
                        }
                    } catch (e: Exception) {
                        AppLog.error("请求Shizuku权限时出错", e)
                    }
                }
            } else {
                tvTitle?.text = "Shizuku 服务运行中"
                tvSummary?.text = guardStateText()
            }
        }
    }
    
    /**
     * Reports running only when GuardService.instance and its coroutineRunner both exist and
     * isRunning is true; a null at either step counts as not running.
     */
    fun guardStateText(): String {
        return if (GuardService.instance?.coroutineRunner?.isRunning == true) {
            " 守护进程运行中"
        } else {
            " 守护进程未运行"
        }
    }
    
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val context = holder.itemView.context
        // Reads colorPrimary from the theme, with 0 as the fallback, and tints the background at
        // alpha 48 of 255. The cast requires the layout's background to be a GradientDrawable.
        val colorPrimary = context.theme.obtainStyledAttributes(
            intArrayOf(
                android.R.attr.colorPrimary
            )
        ).run { getColor(0, 0).also { recycle() } }
        val color = ColorUtils.setAlphaComponent(colorPrimary, 48)
        (holder.itemView.background as GradientDrawable).setColor(color)
        tvTitle = holder.itemView.findViewById(android.R.id.title)
        tvSummary = holder.itemView.findViewById(android.R.id.summary)
        holder.itemView.setOnClickListener {
            if (!ShizukuStatus.permissionGranted && ShizukuStatus.binderReceived) {
                val view = holder.itemView
                // Ignore clicks that come within 5 seconds of the last accepted one
                val currentTimeMillis = System.currentTimeMillis()
                // Only accepted clicks update the stored time. After a click at time t, a click at
                // t+3000 shows a toast and keeps t, while a click at t+6000 is accepted and
                // stored.
                val tag = view.getTag(UtilsR.id.last_click_time)
                var isTooFrequent: Boolean
                if (tag == null) {
                    view.setTag(UtilsR.id.last_click_time, currentTimeMillis)
                    isTooFrequent = false
                } else {
                    isTooFrequent = currentTimeMillis - (tag as Long) < 5000L
                    if (!isTooFrequent) {
                        view.setTag(UtilsR.id.last_click_time, currentTimeMillis)
                    }
                }
                
                if (isTooFrequent) {
                    val context = this@PreferenceHeaderShizuku.context
                    ToastUtils.show(context, context.getString(R.string.young_people_can_t_be_too_fast))
                } else {
                    loadData(true)
                }
            }
        }
        
        // Every bind refreshes the text without requesting permission.
        loadData()
    }
}
