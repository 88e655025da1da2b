package com.bytedance.sdk.commonsdk.biz.proguard.h2

/** 企业微信机器人消息。 */
class c0(val msgtype: String, val text: d0)

class d0(val content: String)
