package com.bytedance.sdk.commonsdk.biz.proguard.g4

/** 广告管理器保存的一个已加载广告。 */
class a(val wrapper: b)

/** 包装 SDK 广告对象（a()）与加载它的广告位（e()）。 */
class b(private val ad: Any, private val place: c) {
    fun a(): Any = ad
    fun e(): c = place
}

/** 广告位，a() 为广告位 id。 */
class c(private val id: String) {
    fun a(): String = id
}
