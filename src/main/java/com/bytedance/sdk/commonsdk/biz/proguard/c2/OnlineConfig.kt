/*
 * Reads one remote-config string from the private online_config preferences, giving null when the
 * key was never stored.
 */
package com.bytedance.sdk.commonsdk.biz.proguard.c2

import android.content.Context
import com.pelrizo.happlaylet.CustomApplication

/**
 * 云控配置，保存在应用的 SharedPreferences 中。
 */
object OnlineConfig {
    fun get(key: String): String? {
        return CustomApplication.getContext()
            .getSharedPreferences("online_config", Context.MODE_PRIVATE)
            .getString(key, null)
    }
}
