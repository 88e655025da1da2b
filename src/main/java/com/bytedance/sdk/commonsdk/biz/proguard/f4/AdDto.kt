/*
 * Reads the promoted app's package from a reward video's ad data, falling back to defaultBundle
 * when that key is absent.
 */
package com.bytedance.sdk.commonsdk.biz.proguard.f4

import com.baidu.mobads.sdk.api.RewardVideoAd

/**
 * 读取广告数据；getAdBundle 为广告推广应用的包名，没有时为 defaultBundle。
 */
class AdDto(val ad: RewardVideoAd, private val defaultBundle: String) {
    fun getAdBundle(ad: RewardVideoAd): String {
        return ad.getAdDataForKey("app_package")?.toString() ?: defaultBundle
    }
}
