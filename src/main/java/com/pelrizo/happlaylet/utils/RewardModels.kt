package com.pelrizo.happlaylet.utils

import com.bytedance.sdk.commonsdk.biz.proguard.a2.RewardData
import com.bytedance.sdk.commonsdk.biz.proguard.a2.RewardPackageInfo
import com.bytedance.sdk.commonsdk.biz.proguard.g4.WrapperModel

/** 可激活的候选广告。 */
data class RewardCandidate(val packageName: String, val actUrl: String?, val gid: String, val model: WrapperModel)

/** 后台选中的可激活广告。 */
data class EnableRewardModel(val data: RewardData, val packageInfo: RewardPackageInfo, val model: WrapperModel)
