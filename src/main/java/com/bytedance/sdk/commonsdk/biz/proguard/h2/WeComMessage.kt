/*
 * Holds the text message body that is posted to a WeCom robot webhook.
 */
package com.bytedance.sdk.commonsdk.biz.proguard.h2

/** 企业微信机器人消息。 */
class WeComMessage(val msgtype: String, val text: WeComText)

class WeComText(val content: String)
