package com.bytedance.sdk.commonsdk.biz.proguard.g4

/** 广告管理器保存的一个已加载广告。 */
class WrapperModel(val wrapper: AdWrapper)

/** 包装 SDK 广告对象与加载它的广告位。 */
class AdWrapper(val ad: Any, val place: AdPlace)

/** 广告位。 */
class AdPlace(val id: String)
