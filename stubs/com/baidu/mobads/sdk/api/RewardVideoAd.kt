// Stand-in for the ad SDK's reward video (an ad service, not rebuilt here). A load takes the next
// ad data that the run queued in RewardVideoAd.inventory and reports a failure when none is left;
// a show reports show, reward and close in that order.
package com.baidu.mobads.sdk.api

import android.app.Activity
import android.content.Context

class RewardVideoAd(context: Context, adPlaceId: String, private val listener: RewardVideoAdListener) {
    private var data: Map<String, Any?>? = null

    fun load() {
        data = inventory.removeFirstOrNull()
        if (data != null) listener.onAdLoaded() else listener.onAdFailed("no fill")
    }

    fun getAdDataForKey(key: String): Any? = data?.get(key)

    fun show(activity: Activity) {
        listener.onAdShow()
        listener.onRewardVerify(true)
        listener.onAdClose()
    }

    interface RewardVideoAdListener {
        fun onAdLoaded()
        fun onAdFailed(reason: String)
        fun onAdShow()
        fun onRewardVerify(rewardVerify: Boolean)
        fun onAdClose()
    }

    companion object {
        /** The ad data that the next loads fill from, such as act_url and app_package. */
        val inventory = ArrayDeque<Map<String, Any?>>()
    }
}
