package com.bytedance.sdk.commonsdk.biz.proguard.q5

import kotlin.random.Random

object c {
    object a {
        /** 0 到 until（不含）之间的随机数。 */
        fun f(until: Int): Int = Random.nextInt(until)
    }
}
