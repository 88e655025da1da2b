/*
 * Loads reward videos, keeps a model for each one that loads, and routes each ad's SDK callbacks
 * to whoever is showing it. showAppoint stores the callbacks in showing under the ad object before
 * calling show, so onAdShow and onRewardVerify can find them. onAdClose removes the entry and
 * reports whether a reward was verified. Callbacks for an ad that is not in showing are dropped.
 */
package com.bytedance.sdk.commonsdk.biz.proguard.z3

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.baidu.mobads.sdk.api.RewardVideoAd
import com.bytedance.sdk.commonsdk.biz.proguard.g4.AdPlace
import com.bytedance.sdk.commonsdk.biz.proguard.g4.AdWrapper
import com.bytedance.sdk.commonsdk.biz.proguard.g4.WrapperModel
import com.pelrizo.support.ad.base.AppointResult

/**
 * 广告管理器：加载激励视频并保存其模型，展示已加载的广告。
 */
object AdManager {
    /**
     * Holds the models of ads that finished loading. Nothing here removes them, and showAppoint
     * only shows models that are still in this list.
     */
    private val models = mutableListOf<WrapperModel>()

    /** 展示中的广告的回调。 */
    private class Showing(val onShow: () -> Unit, val onResult: (AppointResult?) -> Unit) {
        var rewarded = false
    }

    private val showing = HashMap<RewardVideoAd, Showing>()

    /**
     * Returns the live list, not a copy, so a caller that clears it also makes showAppoint refuse
     * the removed models.
     */
    fun getAllWrapperModel(): MutableList<WrapperModel> = models

    /**
     * 为广告位 placeId 加载激励视频，成功时保存模型并回调，失败时回调 null。
     */
    fun loadRewardVideo(context: Context, placeId: String, callback: (WrapperModel?) -> Unit = {}) {
        // lateinit lets the listener refer to the ad that it is passed to, because its callbacks
        // run only after construction.
        lateinit var ad: RewardVideoAd
        ad = RewardVideoAd(context, placeId, object : RewardVideoAd.RewardVideoAdListener {
            override fun onAdLoaded() {
                val model = WrapperModel(AdWrapper(ad, AdPlace(placeId)))
                models.add(model)
                callback(model)
            }

            override fun onAdFailed(reason: String) = callback(null)

            override fun onAdShow() {
                showing[ad]?.onShow?.invoke()
            }

            override fun onRewardVerify(rewardVerify: Boolean) {
                showing[ad]?.rewarded = rewardVerify
            }

            override fun onAdClose() {
                showing.remove(ad)?.let { it.onResult(AppointResult(it.rewarded)) }
            }
        })
        ad.load()
    }

    /**
     * 展示 model 的广告：展示时回调 onShow，关闭时回调结果；没有可展示的广告时立即回调 null。
     */
    fun showAppoint(
        activity: FragmentActivity?,
        model: WrapperModel?,
        onShow: () -> Unit,
        onResult: (AppointResult?) -> Unit
    ) {
        val ad = model?.takeIf { it in models }?.wrapper?.ad as? RewardVideoAd
        if (activity == null || ad == null) {
            onResult(null)
            return
        }
        showing[ad] = Showing(onShow, onResult)
        ad.show(activity)
    }
}
