/*
 * Checks that WeComAlertUtils posts a robot message only when the qywx_config_vfs_login setting
 * samples it in, and how isSampled reads that setting. The setting is stored in the online_config
 * preferences as a switch and a rate separated by a comma.
 */
package com.pelrizo.happlaylet.utils

import android.content.Context
import com.pelrizo.happlaylet.CustomApplication
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WeComAlertUtilsTest {
    private fun set(value: String) =
        CustomApplication.getContext().getSharedPreferences("online_config", Context.MODE_PRIVATE)
            .edit().putString("qywx_config_vfs_login", value).commit()

    @Test
    fun sendsTheRobotMessageOnlyWhenSampled() {
        val server = MockWebServer()
        // The interceptor rewrites each request's scheme, host and port to the MockWebServer while
        // keeping the path and query, so the webhook call can be inspected locally.
        HttpRequestSender.client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        set("1,100")
        WeComAlertUtils.sendWeComMessage("login failed")
        // Sending is asynchronous, so the test waits up to five seconds for the request.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/cgi-bin/webhook/send?key=YOUR_WEBHOOK_KEY", request.path)
        assertEquals("""{"msgtype":"text","text":{"content":"login failed"}}""", request.body.readUtf8())
        set("0,100")
        WeComAlertUtils.sendWeComMessage("login failed")
        // With the switch at 0 nothing is sent: the one-second wait finds nothing, and the count
        // stays at one.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        assertEquals(1, server.requestCount)
        server.shutdown()
    }

    @Test
    fun samplesBySwitchAndRate() {
        // With nothing stored, the call passes for the argument 100.
        assertTrue(WeComAlertUtils.isSampled("qywx_config_vfs_login", 100))
        set("1,100")
        // A rate of 100 passes for 0, a rate of 0 fails for 100, and a switch of 0 or an
        // unreadable rate fails.
        assertTrue(WeComAlertUtils.isSampled("qywx_config_vfs_login", 0))
        set("1,0")
        assertFalse(WeComAlertUtils.isSampled("qywx_config_vfs_login", 100))
        set("0,100")
        assertFalse(WeComAlertUtils.isSampled("qywx_config_vfs_login", 100))
        set("1,x")
        assertFalse(WeComAlertUtils.isSampled("qywx_config_vfs_login", 100))
    }
}
