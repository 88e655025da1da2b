/*
 * Builds a Retrofit service with Gson conversion from the current baseUrl, so changing baseUrl
 * affects only services created afterwards.
 */
package com.pelrizo.support.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    /** 后台地址。 */
    var baseUrl = "http://localhost:8080/"

    fun <T> create(service: Class<T>): T {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
    }
}
