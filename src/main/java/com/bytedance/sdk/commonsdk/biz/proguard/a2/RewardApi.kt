/*
 * Declares the form-encoded POST that submits candidate ads to reward/enable, and the nullable
 * response types Gson fills from its answer. The payload field is sent as already encoded, so
 * callers must URL-encode it first.
 */
package com.bytedance.sdk.commonsdk.biz.proguard.a2

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** 后台接口。 */
interface RewardApi {
    /** 提交候选广告（payload 已 URL 编码），返回可激活的一个。 */
    @FormUrlEncoded
    @POST("reward/enable")
    suspend fun enableReward(
        @Field("payload", encoded = true) payload: String,
        @Field("expId") expId: Int,
        @Field("campaignId") campaignId: Int
    ): RewardResponse
}

class RewardResponse(val data: RewardData?)

class RewardData(val packageInfo: RewardPackageInfo?, val zgCpc: String?)

class RewardPackageInfo(val packageName: String?, val gid: String?)
