/*
 * Sends text alerts to a WeCom group robot webhook, gated by a cloud-config switch and a random
 * percentage sample. sendWeComMessage checks isSampled before it builds and posts the JSON body,
 * and both methods swallow every error.
 */
package com.pelrizo.happlaylet.utils

import com.bytedance.sdk.commonsdk.biz.proguard.c2.OnlineConfig
import com.bytedance.sdk.commonsdk.biz.proguard.h2.WeComMessage
import com.bytedance.sdk.commonsdk.biz.proguard.h2.WeComText
import com.google.gson.Gson
import kotlin.random.Random

/**
 * 企业微信告警工具。
 */
object WeComAlertUtils {
    /**
     * 云控格式为 "开关,采样率"；开关为 1 时按采样率（百分比）随机命中，未配置时使用默认采样率。
     */
    fun isSampled(onlineKey: String, sample: Int): Boolean {
        // Example: config "1,20" hits when nextInt(100) is 0 to 19, about 20% of calls; "0,20"
        // never hits; no config uses the sample argument with the switch on; a non-numeric part
        // throws and gives false.
        try {
            var rate = sample
            var config1 = 1
            val config = OnlineConfig.get(onlineKey)?.takeIf { it.isNotBlank() }
            if (config != null) {
                val parts = config.split(",")
                config1 = if (parts.isNotEmpty()) parts[0].toInt() else 1
                if (parts.size >= 2) {
                    rate = parts[1].toInt()
                }
            }
            if (config1 == 1) {
                return rate > Random.nextInt(100)
            }
        } catch (ex: Throwable) {
        }
        return false
    }

    /**
     * 发送企业微信机器人消息。
     */
    fun sendWeComMessage(msg: String) {
        try {
            // Without a config entry for this key, half of the messages are sent.
            if (isSampled("qywx_config_vfs_login", 50)) {
                val content = WeComText(msg)
                val json = WeComMessage("text", content)

                HttpRequestSender.send(
                    HttpPostRequest(
                        "https://qyapi.weixin.qq.com/cgi-bin/webhook/send?key=YOUR_WEBHOOK_KEY",
                        Gson().toJson(json)
                    )
                )
            }
        } catch (ex: Throwable) {
        }
    }
}
