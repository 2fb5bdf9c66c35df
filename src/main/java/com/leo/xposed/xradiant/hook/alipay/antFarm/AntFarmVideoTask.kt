package com.leo.xposed.xradiant.hook.alipay.antFarm

import com.leo.xposed.xradiant.hook.alipay.base.AlipayRpc
import unnamed.AppLog
import unnamed.defaultParams
import unnamed.sleep

/**
 * 领饲料任务: 视频任务领饲料
 */
suspend fun AntFarm.videoTask(taskName: String, rewardGrams: Int) {
    val response = AlipayRpc.request(
        this, "com.alipay.antfarm.queryTabVideoUrl", defaultParams()
    ) ?: return

    val videoUrl = response.getString("videoUrl")
    val bizId = videoUrl.substring(
        videoUrl.indexOf("&contentId=") + "&contentId=".length, videoUrl.indexOf("&refer")
    )

    var params =
        """"bizId":"${bizId}","bizType":"CONTENT","chInfo":"ch_antFarm","refer":"antFarm","timestamp":"${System.currentTimeMillis()}""""
    AlipayRpc.request(this, "alipay.content.reading.life.deliver.module", params)
        ?: return

    sleep(15100)

    params =
        """"bizId":"${bizId}","bizType":"CONTENT","prizeFlowNum":"VIDEO_TASK","prizeType":"farmFeed""""
    AlipayRpc.request(this, "alipay.content.reading.life.prize.trigger", params)
        ?: return
    AppLog.info("${tag}完成任务[$taskName]#可领取[${rewardGrams}g]")
}
