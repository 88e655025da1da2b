/*
 * Keeps the running Application in a static field so getContext works anywhere after onCreate. A
 * call before onCreate throws, because the lateinit field is unset.
 */
package com.pelrizo.happlaylet

import android.app.Application
import android.content.Context

class CustomApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: CustomApplication

        @JvmStatic
        fun getContext(): Context = instance
    }
}
