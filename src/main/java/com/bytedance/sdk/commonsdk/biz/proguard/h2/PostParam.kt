package com.bytedance.sdk.commonsdk.biz.proguard.h2

/** 提交给后台的一个候选广告。 */
class PostParam(val id: String, val packageName: String, val actUrl: String?, val gid: String)
