/*
 * Posts a string body as JSON through OkHttp's asynchronous queue and discards the outcome:
 * failures are ignored and each response is closed unread.
 */
package com.pelrizo.happlaylet.utils

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

class HttpPostRequest(val url: String, val body: String)

/**
 * 在后台线程以 JSON 发送 POST，失败时忽略。
 */
object HttpRequestSender {
    /**
     * This is a var so it can be replaced, and a new client applies only to sends made after the
     * change.
     */
    var client = OkHttpClient()

    fun send(request: HttpPostRequest) {
        val body = request.body.toRequestBody("application/json; charset=utf-8".toMediaType())
        client.newCall(Request.Builder().url(request.url).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }
}
