package com.pelrizo.support.ad.base

/** 广告展示结果：是否获得奖励。 */
data class AppointResult(val rewarded: Boolean)
