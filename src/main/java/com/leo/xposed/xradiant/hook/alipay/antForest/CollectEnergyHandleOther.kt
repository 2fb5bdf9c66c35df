package com.leo.xposed.xradiant.hook.alipay.antForest

import com.leo.xposed.xradiant.data.entities.Statistics
import com.leo.xposed.xradiant.data.entities.TaskRecord
import com.leo.xposed.xradiant.hook.alipay.base.AlipayRpc
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppDatabase
import unnamed.AppLog
import unnamed.ForestUser
import unnamed.optByPath

/**
 * 收取他人能量: Giftbox / Wateringbubble
 */
fun CollectEnergy.handleOther(
    friendObj: JSONObject, forestUser: ForestUser, userId: String, playerHomeObj: JSONObject?, userName: String
) {
    try {
        val giftBox = friendObj.optBoolean("canCollectGiftBox") && forestUser.collectGiftBox.value
        var replenishment = false
        if (friendObj.optBoolean("canProtectBubble")) {
            if (!forestUser.helpFriendCollectDone) {
                forestUser.helpFriendCollectDone =
                    AppDatabase.getInstance().taskRecordDao.hasToday(forestUser.tag, forestUser.user.userId, "helpFriendCollect")
            }
            replenishment = !forestUser.helpFriendCollectDone && forestUser.helpFriendCollectList.value.contains(userId)
        }
        if (giftBox || replenishment) {
            val homeObj = playerHomeObj ?: forestUser.queryFriendHome(userId) ?: return
            if (giftBox) {
                try {
                    val giftBoxList = homeObj.optByPath("giftBoxInfo.giftBoxList") as? JSONArray
                    if (giftBoxList != null) {
                        for (i in 0 until giftBoxList.length()) {
                            val giftBoxItem = giftBoxList.getJSONObject(i)
                            val giftBoxId = giftBoxItem.getString("giftBoxId")
                            val giftBoxTitle = giftBoxItem.optString("title")
                            val response = AlipayRpc.request(
                                forestUser, "alipay.antforest.forest.h5.collectFriendGiftBox",
                                "\"source\":\"${forestUser.source}\",\"targetId\":\"${giftBoxId}\",\"targetUserId\":\"${userId}\""
                            ) ?: continue
                            Forest.recordEnergy(
                                forestUser,
                                """${forestUser.tag}礼盒能量[${userName}-${giftBoxTitle}]+{0}g""",
                                response.optInt("energy", 0),
                                userId
                            )
                        }
                    }
                } catch (giftBoxError: Exception) {
                    AppLog.error(forestUser.tagName(), giftBoxError)
                }
            }
            if (replenishment) {
                try {
                    val wateringBubbles = homeObj.optJSONArray("wateringBubbles") ?: return
                    for (i in 0 until wateringBubbles.length()) {
                        val bubble = wateringBubbles.getJSONObject(i)
                        if ("fuhuo" != bubble.getString("bizType")) {
                            continue
                        }
                        val restTimes = bubble.getJSONObject("extInfo").optInt("restTimes", 0)
                        if (restTimes == 0) {
                            TaskRecord(forestUser.tag, forestUser.user.userId, "helpFriendCollect").save()
                            break
                        }
                        if (!bubble.getBoolean("canProtect")) {
                            continue
                        }
                        val protectResponse = AlipayRpc.request(
                            forestUser,
                            "alipay.antforest.forest.h5.protectBubble",
                            "\"source\":\"ANT_FOREST_H5\",\"targetUserId\":\"${userId}\",\"version\":\"${forestUser.version}\"",
                        ) ?: continue
                        val vitalityAmount = protectResponse.optInt("vitalityAmount", 0)
                        val fullEnergy = bubble.optInt("fullEnergy", 0)
                        AppLog.record(
                            """${forestUser.tag}复活能量[${userName}-${fullEnergy}g]${
                                if (vitalityAmount > 0) "#活力值+${vitalityAmount}" else ""
                            }""",
                        )
                        forestUser.revivedEnergy += fullEnergy
                        Statistics(0L, fullEnergy.toLong(), 1, userId, forestUser.user.userId).save()
                    }
                } catch (bubbleError: Exception) {
                    AppLog.error(forestUser.tagName(), bubbleError)
                }
            }
        }
    } catch (error: Throwable) {
        AppLog.error(forestUser.tagName(), error)
    }
}
